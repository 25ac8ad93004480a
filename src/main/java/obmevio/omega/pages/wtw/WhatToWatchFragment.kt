/*
 * Shows three two-sided toggles, each a Switch between two labels, and a button that opens
 * WhatToWatchActivity. setup wires each toggle so its labels' colors follow the switch and tapping
 * a label moves the switch to that side; update does the recoloring.
 */
package obmevio.omega.pages.wtw

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment

import obmevio.omega.R

class WhatToWatchFragment : Fragment(R.layout.what_to_watch_layout) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setup takes the label for the unchecked state first, so for switchMS the unchecked side
        // is textMovie.
        val switchMS = this.view!!.findViewById<Switch>(R.id.switchMS)
        val textMovie = this.view!!.findViewById<TextView>(R.id.textMovie)
        val textSerial = this.view!!.findViewById<TextView>(R.id.textSerial)
        setup(switchMS, textMovie, textSerial)

        val switchLO = this.view!!.findViewById<Switch>(R.id.switchLO)
        val textLatest = this.view!!.findViewById<TextView>(R.id.textLatest)
        val textOld  = this.view!!.findViewById<TextView>(R.id.textOld)
        setup(switchLO, textLatest, textOld)

        val switchSE = this.view!!.findViewById<Switch>(R.id.switchSE)
        val textSystem = this.view!!.findViewById<TextView>(R.id.textSystem)
        val textExpert  = this.view!!.findViewById<TextView>(R.id.textExpert)
        setup(switchSE, textSystem, textExpert)

        this.view!!.findViewById<Button>(R.id.buttonWtW).setOnClickListener {

            startActivity(Intent(context, WhatToWatchActivity::class.java))

        }

    }

    /**
     * A label click that sets isChecked fires the change listener only when the value actually
     * changes, and that listener calls update. The direct update call paints the starting colors,
     * since registering the listener does not invoke it.
     */
    private fun setup(theSwitch: Switch, textFalse: TextView, textTrue: TextView) {
        theSwitch.setOnCheckedChangeListener { _, isChecked ->
            update(isChecked, textFalse, textTrue)
        }
        update(theSwitch.isChecked, textFalse, textTrue)

        // tapping a label selects its side of the switch
        textFalse.setOnClickListener {
            theSwitch.isChecked = false
        }
        textTrue.setOnClickListener {
            theSwitch.isChecked = true
        }

    }

    /**
     * The selected side is white and the other gray; for example, checked true makes textTrue
     * white and textFalse gray.
     */
    private fun update(isChecked: Boolean, textFalse: TextView, textTrue: TextView) {
        if (isChecked) {
            textFalse.setTextColor(Color.GRAY)
            textTrue.setTextColor(Color.WHITE)
        } else {
            textFalse.setTextColor(Color.WHITE)
            textTrue.setTextColor(Color.GRAY)
        }
    }


}
