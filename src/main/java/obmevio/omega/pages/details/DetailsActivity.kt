package obmevio.omega.pages.details

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.DraweeTransition
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.IOException

import obmevio.common.Analytics
import obmevio.common.R
import obmevio.omega.UI
import obmevio.omega.model.Mem
import obmevio.omega.utils.WeakRef
import obmevio.omega.utils.gone

class DetailsActivity : AppCompatActivity() {

    /**
     * onCreate fills mMemid when the id extra is present; otherwise only mMem is assigned, from
     * the JSON extra or Mem.EMPTY_MEM, and mMemid stays null.
     */
    internal var mMem : Mem? = null
    internal var mMemid : String? = null
    internal var mReferral : String? = null

    /**
     * Starts false and becomes true in onEnterAnimationComplete, so anything observing it can wait
     * for the entry animation to finish.
     */
    val animationCompleted = MutableLiveData<Boolean>(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        UI.force_orientation(this)

        // An id extra takes precedence: when it is present, the ARG_MEM extra is never read.
        val memId = intent.getStringExtra(ARG_MEMID)
        mReferral = intent.getStringExtra(ARG_REFERRAL)
        if (memId != null) {
            mMemid = memId
            Analytics.logEvent(
                    "view_details",
                    mMemid!!)
        } else {
            val mem = intent.getStringExtra(ARG_MEM)
            try {
                if (mem != null) {
                    mMem = Mem.json(mem)
                    if (mMem != null)
                        Analytics.logEvent(
                                "view_details",
                                mMem!!.id())
                } else {
                    // With neither extra, the screen falls back to Mem.EMPTY_MEM instead of
                    // leaving mMem null.
                    mMem = Mem.EMPTY_MEM
                }
            } catch (error : IOException) {
                // Malformed JSON is logged and treated like a missing Mem rather than crashing the
                // activity.
                Log.e(TAG, "invalid json: $mem")
                mMem = Mem.EMPTY_MEM
            }
        }

        setContentView(R.layout.activity_detail)

        // Window shared-element transitions exist only from Lollipop on, so older devices open the
        // screen without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            window.sharedElementEnterTransition = DetailsTransition(
                    400,
                    200,
                    ScalingUtils.ScaleType.CENTER_CROP,
                    ScalingUtils.ScaleType.FIT_CENTER)

            // The return transition swaps the enter scale types, going from FIT_CENTER back to
            // CENTER_CROP.
            window.sharedElementReturnTransition = DraweeTransition.createTransitionSet(
                    ScalingUtils.ScaleType.FIT_CENTER,
                    ScalingUtils.ScaleType.CENTER_CROP)
        }

        // The click handlers read the activity through this delegate instead of capturing this
        // directly, and each returns early when it yields null.
        val ref : DetailsActivity? by WeakRef(this)

        btnStronglyShareAction = findViewById(R.id.strongShareAction)
        btnStronglyShareAction?.setOnClickListener(View.OnClickListener {
            val that = ref ?: return@OnClickListener
            val mem = that.mMem
            // A parsed Mem's own id wins over the id extra, and with neither the click is ignored.
            // Mem.of(memid) supplies a Mem when only the id is known.
            val memid = mem?.id() ?: that.mMemid
            if (memid ==  null) return@OnClickListener

            val room = UI.room(that)
            // On success the strong button turns white and the plain one gray. On failure both
            // turn gray, so after a click the two buttons are never white together.
            if (room.share(memid, isStrongly = true, mem = mem ?: Mem.of(memid))) {

                that.doNotShared()
                that.doStronglyShared()

            } else {

                that.doNotShared()
                that.doNotStronglyShared()
            }
        })

        btnShareAction = findViewById(R.id.shareAction)
        btnShareAction?.setOnClickListener(View.OnClickListener {
            val that = ref ?: return@OnClickListener
            val mem = that.mMem
            val memid = mem?.id() ?: that.mMemid
            if (memid == null) return@OnClickListener

            val room = UI.room(that)
            // Mirror of the strong-share handler with isStrongly = false.
            if (room.share(memid, isStrongly = false, mem = mem ?: Mem.of(memid))) {

                that.doNotStronglyShared()
                that.doShared()

            } else {

                that.doNotStronglyShared()
                that.doNotShared()
            }
        })

        // The initial icons come from the room's recommended map: true sets the strong icon white,
        // false sets the plain icon white, and a missing entry sets both gray. This runs after the
        // button fields are assigned, because the helpers do nothing while the fields are null.
        val room = UI.room(this)
        if (room.isOpen) {
            val mem = mMem
            val memid = mem?.id() ?: mMemid
            val recommended = room.recommended[memid] as Boolean?

            if (recommended == true) {
                doStronglyShared()
            } else if (recommended == false) {
                doShared()
            } else {
                doNotStronglyShared()
                doNotShared()
            }

        } else {

            // hide both fabs when the room is not open
            btnStronglyShareAction?.gone()
            btnShareAction?.gone()
        }
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        animationCompleted.value = true
    }

    /**
     * Assigned in onCreate and null before then or when the layout lacks the view, so every use
     * goes through a safe call.
     */
    private var btnStronglyShareAction : FloatingActionButton ? = null
    private var btnShareAction : FloatingActionButton ? = null

    /**
     * Each helper swaps only one button's icon: white for shared and gray for not shared.
     */
    internal fun doStronglyShared() {
        btnStronglyShareAction?.setImageResource(R.drawable.ic_outline_record_voice_over_white_24dp)
    }

    internal fun doNotStronglyShared() {
        btnStronglyShareAction?.setImageResource(R.drawable.ic_outline_record_voice_over_gray_24dp)
    }

    internal fun doShared() {
        btnShareAction?.setImageResource(R.drawable.ic_outline_recommended_white_24dp)
    }

    internal fun doNotShared() {
        btnShareAction?.setImageResource(R.drawable.ic_outline_recommended_gray_24dp)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar home arrow is handled as a back press.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else ->
                super.onOptionsItemSelected(item)
        }
    }


    companion object {

        const val TAG = "DetailsActivity"

        const val ARG_MEMID = "arg_memid"

        const val ARG_MEM = "arg_mem"

        const val ARG_REFERRAL = "arg_referralid"

        /**
         * Builds a launch intent carrying the id extra, so the opened screen takes the id path in
         * onCreate. FLAG_ACTIVITY_NEW_TASK lets callers start it from a context that is not an
         * activity.
         */
        fun intent(context: Context, id : String, referral : String?): Intent {
            val intent = Intent(context, DetailsActivity::class.java)
                    .putExtra(ARG_MEMID, id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The referral extra is added only when one is given; otherwise onCreate reads null
            // for it.
            if (referral != null) {
                intent.putExtra(ARG_REFERRAL, referral)
            }
            return intent
        }

        fun show(context: Context?, id : String) {
            // A null context makes the call a no-op.
            context ?: return

            val intent = intent(context, id, null)
            context.startActivity(intent)
        }
    }
}
