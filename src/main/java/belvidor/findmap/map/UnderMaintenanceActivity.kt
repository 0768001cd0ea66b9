/*
 * Shows a fixed maintenance screen that only inflates its layout and has no other behavior.
 */
package belvidor.findmap.map

import android.os.Bundle
import belvidor.find_phone_friends.map.R

class UnderMaintenanceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_under_maintenance)
    }
}
