/*
 * Hosts a catalog screen whose content is described by a ViewsModel placed in the launching Intent
 * under "arg_views_model". The companion builds that model and starts the activity in a new task,
 * with the view type and facade flag also copied into Intent extras. The models made by model and
 * modelWithSwitchToAll put next, view type and facade flag into JSON arguments and name
 * CatalogCardsFragment as their fragment. Back presses go through the replaceable goBack lambda.
 */
package obmevio.omega.pages.catalog

import android.app.Activity
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import obmevio.common.R
import obmevio.omega.Json
import obmevio.omega.fragments.AbstractActivity
import obmevio.omega.fragments.ViewModelData
import obmevio.omega.fragments.ViewsModel
import obmevio.omega.sebebe.Function

class CatalogActivity : AbstractActivity() {

    // Decides whether the default back navigation may proceed
    var goBack: () -> Boolean = { true }

    companion object {

        /**
         * Opens the facade entry screen: the screen id is fixed to "catalog", the model has no
         * async function, its JSON holds only the view type, and ARG_FACADE is true.
         */
        fun show(activity: Activity, clazz: String, viewType: String) {
            val json = Json.mapper.createObjectNode().put(CatalogGroupsFragment.ARG_VIEW_TYPE, viewType)
            activity.startActivity(
                Intent(activity, CatalogActivity::class.java)
                    .putExtra("arg_views_model", ViewsModel("catalog", clazz, listOf(ViewModelData("catalog", clazz, true, null, json))))
                    .putExtra(CatalogGroupsFragment.ARG_VIEW_TYPE, viewType)
                    .putExtra(CatalogGroupsFragment.ARG_FACADE, true)
                    .addFlags(FLAG_ACTIVITY_NEW_TASK)

            )
        }

        /**
         * Opens a drill-down screen for subject next, with ARG_FACADE false; the model from
         * model() loads its items through the async catalog function.
         */
        fun show(activity: Activity, screen_id: String, clazz: String, viewType: String?, next: String, label : String) {
            activity.startActivity(
                Intent(activity, CatalogActivity::class.java)
                    .putExtra("arg_views_model", ViewsModel(screen_id, clazz, listOf(model(screen_id, clazz, viewType, next, label))))
                    .putExtra(CatalogGroupsFragment.ARG_VIEW_TYPE, viewType)
                    .putExtra(CatalogGroupsFragment.ARG_FACADE, false)
                    .addFlags(FLAG_ACTIVITY_NEW_TASK)
            )
        }

        /**
         * Same as show, except the model sets ARG_SWITCH_TO_ALL and its function is null.
         */
        fun showAndSwitchToAll(activity: Activity, screen_id: String, clazz: String, viewType: String?, next: String, label : String) {
            activity.startActivity(
                Intent(activity, CatalogActivity::class.java)
                    .putExtra("arg_views_model", ViewsModel(screen_id, clazz, listOf(modelWithSwitchToAll(screen_id, clazz, viewType, next, label))))
                    .putExtra(CatalogGroupsFragment.ARG_VIEW_TYPE, viewType)
                    .putExtra(CatalogGroupsFragment.ARG_FACADE, false)
                    .addFlags(FLAG_ACTIVITY_NEW_TASK)
            )
        }

        /**
         * The four-argument form needs a non-null viewType and stores no label.
         */
        fun model(screenId: String, clazz: String, viewType: String, next: String): ViewModelData {
            val json = Json.mapper.createObjectNode()
                .put(CatalogGroupsFragment.ARG_NEXT, next)
                .put(CatalogGroupsFragment.ARG_VIEW_TYPE, viewType)
                .put(CatalogGroupsFragment.ARG_FACADE, false)

            // The class goes in as "house" and the target subject as "subject".
            val function = Function.async("catalog")
                .p("house", clazz)
                .p("subject", next)
            return ViewModelData(screenId, clazz, true, function.json(), json, CatalogCardsFragment::class.java.name)
        }

        /**
         * viewType may be null here; Jackson's put with a null String stores a JSON null rather
         * than skipping the key.
         */
        fun model(screenId: String, clazz: String, viewType: String?, next: String, label : String): ViewModelData {
            val json = Json.mapper.createObjectNode()
                .put(CatalogGroupsFragment.ARG_NEXT, next)
                .put(CatalogGroupsFragment.ARG_VIEW_TYPE, viewType)
                .put(CatalogGroupsFragment.ARG_FACADE, false)
                .put("SeBoOFVlTXWzqIWlwlJWpQ", label)

            val function = Function.async("catalog")
                .p("house", clazz)
                .p("subject", next)
            return ViewModelData(screenId, clazz, true, function.json(), json, CatalogCardsFragment::class.java.name)
        }

        private fun modelWithSwitchToAll(screenId: String, clazz: String, viewType: String?, next: String, label : String): ViewModelData {
            val json = Json.mapper.createObjectNode()
            json.put(CatalogGroupsFragment.ARG_NEXT, next)
            json.put(CatalogGroupsFragment.ARG_VIEW_TYPE, viewType)
            json.put(CatalogGroupsFragment.ARG_FACADE, false)
            json.put(CatalogGroupsFragment.ARG_SWITCH_TO_ALL, true)
            json.put("SeBoOFVlTXWzqIWlwlJWpQ", label)
            return ViewModelData(screenId, clazz, true, null, json, CatalogCardsFragment::class.java.name)
        }
    }

    override fun setupUI() {
        setContentView(R.layout.activity_catalog)
    }

    /**
     * Default back handling runs only when goBack returns true; returning false swallows the
     * press.
     */
    override fun onBackPressed() {
        if (goBack.invoke()) {
            super.onBackPressed()
        }
    }

    override fun doSetupDrawer(): Boolean = false
}
