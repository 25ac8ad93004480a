/*
 * Holds the Mem shown on the details page and the LiveData the poster rows read, and turns user
 * actions into activity launches. generateQRCode stores the Mem that playTrailer, playMovie,
 * showWorks and searchForShowtimes act on, so it has to run first; each of those does nothing
 * while mem is null. For Mems of the two listed classes it queues QRCodeGeneratorWorker and copies
 * the worker's file URL into qrcode when the job ends; for any other Mem, or null, qrcode becomes
 * null. Activities start from the application context, so every intent carries
 * FLAG_ACTIVITY_NEW_TASK.
 */
package obmevio.omega.pages.details

import android.app.Application
import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import obmevio.common.R
import obmevio.omega.model.Mem
import obmevio.omega.pages.persons.PersonsWorksActivity
import obmevio.omega.pages.video.VideoActivity
import obmevio.omega.sebebe.Person

class PostersViewModel(app: Application) : AndroidViewModel(app) {

    var mem: Mem? = null

    /**
     * The host screen replaces this to show a message by string resource; the default drops
     * messages until it is set.
     */
    var showSnackbar: (resId: Int) -> Unit = {}

    val currentAlpha = MutableLiveData(0)

    val btnAlpha = MutableLiveData(100)

    val showButtons = MutableLiveData(false)

    /**
     * File URI string of the generated QR image, or null when no code applies; QRCodeViewHolder
     * observes it.
     */
    val qrcode = MutableLiveData<String>()

    fun generateQRCode(fragment: DetailsFragment, mem: Mem?) {
        this.mem = mem
        if (mem != null && mem.isClass(
                "GRtou1sGQr-n88G1RkVxRQ",
                "aRCfIBjVTvGU8MqqKbSshw"
            )
        ) {
            val data = Data.Builder().putString("arg_memid", mem.id()).build()
            val request = OneTimeWorkRequest.Builder(QRCodeGeneratorWorker::class.java)
                .addTag("QRCodeGeneratorWorker")
                .setInputData(data).build()
            val workManager = WorkManager.getInstance(getApplication())
            // REPLACE under one unique name cancels any QR job still pending or running for an
            // earlier Mem, so only the latest Mem's code is produced.
            workManager
                .beginUniqueWork(
                    "QRCodeGeneratorWorker",
                    ExistingWorkPolicy.REPLACE, request
                )
                .enqueue()
            // The observer is bound to the fragment's lifecycle and reads only the first WorkInfo.
            // Output is taken whenever the state is finished, so a failed or cancelled job also
            // sets qrcode, with null, because it carries no arg_url.
            workManager
                .getWorkInfosForUniqueWorkLiveData("QRCodeGeneratorWorker")
                .observe(fragment, object : Observer<List<WorkInfo?>?> {
                    override fun onChanged(list: List<WorkInfo?>?) {
                        if (list == null || list.isEmpty()) return
                        list[0]?.let { workInfo ->
                            if (workInfo.state.isFinished) {
                                val resultData: Data = workInfo.outputData
                                val imageUrl = resultData.getString(
                                    "arg_url"
                                )
                                qrcode.setValue(imageUrl)
                            }
                        }
                    }
                })
        } else {
            qrcode.setValue(null)
        }
    }

    fun playTrailer() {
        mem?.let { mem ->
            val url = mem.string("gjXAUEZGRfCAJWKC3nbcPQ")
            url?.let { url ->
                getApplication<Application>().apply {
                    // The trailer string goes in as "id" with an empty mem_id, while playMovie
                    // sends its string as "data" with the Mem's id and full control.
                    val intent = Intent(this, VideoActivity::class.java)
                        .putExtra("id", url)
                        .putExtra("type", "trailer")
                        .putExtra("mem_id", "")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            }
        }
    }

    fun playMovie() {
        mem?.let { mem ->
            val movieUrl = mem.string("2EQcwQHmQMWWr1ApR-UhoA")
            movieUrl?.let { movieUrl ->
                getApplication<Application>().apply {
                    val intent = Intent(this, VideoActivity::class.java)
                        .putExtra("type", "movie")
                        .putExtra("data", movieUrl)
                        .putExtra("mem_id", mem.id())
                        .putExtra("full_control", "true")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            }
        }
    }

    fun showWorks() {
        mem?.let {
            val app = getApplication<Application>()
            PersonsWorksActivity.show(app, it.id())
        }
    }

    fun searchForShowtimes() {
        // The query is the Mem label plus a word picked by the user's language. For example, label
        // "Dune" with any other language gives "Dune showtimes".
        mem?.let { mem ->
            val queryTerm: String = "${mem.label()} ${
                if (Person.language() == "UF7GYX1IS_yBtfxsaa7Slg") "сеансы" else "showtimes"
            }"
            val intent = Intent(Intent.ACTION_WEB_SEARCH)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(SearchManager.QUERY, queryTerm)
            getApplication<Application>().apply {
                // Tries a web-search app first. If none resolves, it opens a Google search URL in
                // a browser. If that does not resolve either, it shows the snackbar, so
                // startActivity never runs with no handler.
                if (intent.resolveActivityInfo(packageManager, 0) != null) {
                    startActivity(intent)
                } else {
                    // Uri.encode escapes spaces and non-ASCII text, so "Dune showtimes" becomes
                    // q=Dune%20showtimes.
                    val url = "https://www.google.com/search?q=${Uri.encode(queryTerm)}"
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    if (browserIntent.resolveActivityInfo(packageManager, 0) != null) {
                        startActivity(browserIntent)
                    } else {
                        showSnackbar(R.string.cant_search_for_showtimes)
                    }
                }
            }
        }
    }
}
