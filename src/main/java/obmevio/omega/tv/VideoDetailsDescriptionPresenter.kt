/*
 * Fills the TV details description area from an ObmeVio item: labels, generated info lines,
 * significance, note and body text, then four optional list rows looked up by key in the item's
 * listRows.
 */
package obmevio.omega.tv

import obmevio.omega.tv.presenter.DetailsDescriptionPresenter

class VideoDetailsDescriptionPresenter: DetailsDescriptionPresenter() {

    /**
     * Item must be ObmeVio, or the cast throws.
     */
    override fun onBindDescription(vh: ViewHolder, item: Any) {
        val video = item as ObmeVio
        vh.title.text = video.label()
        vh.subtitle.text = video.labelOriginal()
        vh.info1.text = video.generateInfo1()
        vh.info2.text = video.generateInfo2()
        vh.setSignificance(video.significance())
        vh.note.text = video.note(vh.view.context)
        vh.body.text = video.description()
        // A missing key yields null, which the nullable casts pass on to the view holder setters.
        vh.setDirectors(video.listRows["vKA_JCRKT7-fTFOvsz_7Kg"] as MyListRow?)
        vh.setScreenwriters(video.listRows["haeeb709TV-7RGLxtdOpbA"] as MyListRow?)
        vh.setPerceptions(video.listRows["hd1OgVEIT4mm4H-8dbx_mw"] as MyListRow?)
        vh.setQuestions(video.listRows["perceptionQuestions"] as MyListRow?)
    }
}
