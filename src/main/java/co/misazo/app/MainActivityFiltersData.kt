package co.misazo.app

import java.util.ArrayList

/**
 * The lists are untyped, so callers cast elements when reading them.
 */
class MainActivityFiltersData(
    val filters: ArrayList<*>,
    val folders: ArrayList<*>,
    val labels: ArrayList<*>
)
