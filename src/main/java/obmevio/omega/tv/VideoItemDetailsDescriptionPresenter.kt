/*
 * Fills the details description from a VideoItem. Each text view gets one of its generated
 * strings, and each row setter gets a row looked up in listRows, which is null for any key never
 * put.
 */
package obmevio.omega.tv

import obmevio.omega.tv.presenter.DetailsVideoItemPresenter

class VideoItemDetailsDescriptionPresenter : DetailsVideoItemPresenter() {

    override fun onBindDescription(viewHolder: ViewHolder, item: Any) {
        // This cast throws ClassCastException if the presenter is bound to anything other than a
        // VideoItem.
        val video: VideoItem = item as VideoItem
        viewHolder.run {
            title.text = video.label()
            subtitle.text = video.labelOriginal()
            info1.text = video.generateInfo1()
            info2.text = video.generateInfo2()
            setSignificance(video.significance())
            note.text = video.note(view.context)
            body.text = video.description()
            setDirectors(video.listRows["vKA_JCRKT7-fTFOvsz_7Kg"])
            setScreenwriters(video.listRows["haeeb709TV-7RGLxtdOpbA"])
            setPerceptions(video.listRows["hd1OgVEIT4mm4H-8dbx_mw"])
            setQuestions(video.listRows["perceptionQuestions"])
        }
    }
}
