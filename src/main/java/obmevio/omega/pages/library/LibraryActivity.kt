/*
 * Hosts a library page whose person id travels inside a ViewModelData extra. The intent helper
 * packs the category and a JSON node holding the person into that extra, and restoreState reads
 * the person back out into mPersonId.
 */
package obmevio.omega.pages.library

import android.content.Intent

import obmevio.omega.Application
import obmevio.omega.Json
import obmevio.omega.R
import obmevio.omega.fragments.AbstractActivity
import obmevio.omega.fragments.ViewModelData

class LibraryActivity : AbstractActivity() {
    /**
     * Stays null unless restoreState found a person in the extras; LibraryCardsFragment reads it
     * directly.
     */
    internal var mPersonId: String? = null

    override fun setupUI() {
        setContentView(R.layout.activity_library)
    }

    fun personId(): String? {
        return mPersonId
    }

    override fun restoreState(extras: Intent?) {
        // With no extras, the super call is skipped as well, and any earlier person id is kept.
        if (extras == null) return

        super.restoreState(extras)
        // Any missing link in this chain, including an absent arg_person field, leaves the id
        // null.
        mPersonId = extras.getParcelableExtra<ViewModelData>("arg_view_model")?.params?.path("arg_person")?.asText(null)
    }

    companion object {
        fun intent(cls: Class<*>, category: String, person: String): Intent {
            val extras = Json.mapper.createObjectNode().put("arg_person", person)
            return Intent(Application.that(), cls).putExtra("arg_view_model",
                    ViewModelData("library", category, false, null, extras))
        }

        /**
         * Starts from the application context, which Android only allows with
         * FLAG_ACTIVITY_NEW_TASK.
         */
        fun show(category: String, person: String) {
            Application.that().startActivity(intent(LibraryActivity::class.java, category, person).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /**
         * This overload sends no person, so the activity opens with whatever id the shared show
         * helper supplies.
         */
        fun show(category: String) {
            AbstractActivity.show(Application.that(), LibraryActivity::class.java, category, "GXi65CDuSTas6DRYmqT6PA")
        }
    }
}
