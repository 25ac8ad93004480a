package obmevio.omega.infra

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import obmevio.omega.fragments.ViewModelData
import obmevio.omega.model.Mem

class FnViewModel(repository: InMemoryRepository,
                  val data: ViewModelData,
                  var transform: (Map<String, Mem>, Mem, MutableList<Mem>) -> Unit,
                  var postProcessing: (Map<String, Mem>, MutableList<Mem>) -> List<Mem>
) : ViewModel(), MnemeViewModel {
  private val label = MutableLiveData<String>()
  /**
   * Each new label value builds a fresh Listing from the repository, with a page size of 50, so
   * every derived stream below switches to the new source.
   */
  private val repoResult = Transformations.map(label) {
    // a view without a query pages the items it holds inline
    // through the properties, so the fragment that holds this view model now (after a rotation, a
    // new one) gets the items
    repository.data(data.useCache, data.query ?: data.params?.takeIf { it.has("inside") }, 50,
        { pool, mem, list -> transform(pool, mem, list) }, { pool, list -> postProcessing(pool, list) })
  }
  /**
   * switchMap re-points these streams whenever repoResult changes, so observers never need to
   * resubscribe after show() picks a new label.
   */
  override val items = Transformations.switchMap(repoResult) { it.pagedList }
  override val networkState = Transformations.switchMap(repoResult) { it.networkState }
  override val initialState = Transformations.switchMap(repoResult) { it.initialState }
  override val refreshState = Transformations.switchMap(repoResult) { it.refreshState }
  override val emptyState = Transformations.switchMap(repoResult) { it.emptyState }

  override fun vmData() = data

  override fun show(): Boolean {
    val s = data.label()
    // An unchanged label returns false and sets nothing, so the repository is not queried again
    // and the current list is kept.
    if (s == label.value) return false
    label.value = s
    return true
  }

  override fun refresh() {
    // Before the first show() there is no Listing yet, so this call does nothing.
    repoResult.value?.refresh?.invoke()
  }

  override fun retry() {
    repoResult.value?.retry?.invoke()
  }
}
