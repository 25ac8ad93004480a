/*
 * Hosts a card page that runs a function query, taking its page list from the launch intent. The
 * companion packs a ViewsModel with one ViewModelData entry (ids, the query's JSON and the card
 * page class name) under "arg_views_model". onCreate reads that extra back through a view model
 * factory into an FnViewsModel.
 */
package obmevio.omega.pages.fn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import obmevio.omega.fragments.AbstractActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import obmevio.common.R
import obmevio.omega.fragments.ViewModelData
import obmevio.omega.fragments.ViewsModel
import obmevio.omega.infra.FnViewsModel
import obmevio.omega.sebebe.Function

class FnActivity : AbstractActivity() {

    /**
     * Set in onCreate; it stays null before that.
     */
    private var model: FnViewsModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = viewModel()
    }

    // FnGroupsFragment needs an AbstractActivity host, which sets this layout up in onCreate.
    override fun setupUI() {
        setContentView(R.layout.activity_fn)
    }

    /**
     * The factory runs only when this activity's ViewModelStore has no FnViewsModel yet, so after
     * re-creation the intent extra is not read again.
     */
    private fun viewModel(): FnViewsModel = ViewModelProviders.of(this, object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val model: ViewsModel? = intent.getParcelableExtra("arg_views_model")
            // With no extra, an empty ViewsModel is used, so the screen opens with no pages
            // instead of failing.
            return FnViewsModel(model ?: ViewsModel("", "", emptyList())) as T
        }
    }).get(FnViewsModel::class.java)

    companion object {

        // ViewsModel takes viewId before classId, the reverse of this method's parameter order.
        fun intent(
            context: Context,
            classId: String,
            viewId: String,
            query: Function,
            childView: Class<out FnCardsFragment>,
        ) = ViewsModel(
            viewId, classId,
            listOf(ViewModelData(viewId, classId, true, query.json(), null, childView.name))
        ).let {
            Intent(context, FnActivity::class.java).putExtra("arg_views_model", it)
        }

        // FLAG_ACTIVITY_NEW_TASK is added, so the caller's task does not hold the new screen.
        fun show(
            activity: Activity, clazzId: String, viewId: String,
            query: Function, childView: Class<out FnCardsFragment>,
        ) = activity.startActivity(
            intent(activity, clazzId, viewId, query, childView).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
