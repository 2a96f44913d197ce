/*
 * Applies loaded sidebar counts on the UI thread. classId 0 passes them to applySidebarCounts, and
 * any other id redraws the drawer, but only when generation still matches drawerGeneration.
 */
package co.misazo.app

class SidebarCountsRunnable(
    val activity: MainActivity,
    val generation: Int,
    val counts: MainActivity.SidebarCounts,
    val classId: Int,
) : Runnable {
    override fun run() {
        if (classId != 0) {
            // Only render counts that belong to the drawer currently shown.
            if (this.generation == this.activity.drawerGeneration) {
                // The earlier renderingDrawer value is restored in finally, so an outer render
                // keeps its flag even if renderDrawerContent throws.
                var previous = this.activity.renderingDrawer
                this.activity.renderingDrawer = true
                try {
                    this.activity.renderDrawerContent(this.counts)
                } finally {
                    this.activity.renderingDrawer = previous
                }
            }
        } else {
            MainActivity.applySidebarCounts(this.activity, this.generation, this.counts)
        }
    }
}
