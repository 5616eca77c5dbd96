/*
 * Home navigation destinations, each pairing a label string resource id with an icon drawable
 * resource id.
 */
package com.example.hitv.ui.home

import com.example.hitv.R

enum class HomeDestination(val label: Int, val icon: Int) {
    Home (R.string.home_nav_home,    R.drawable.ic_home),
    Search(R.string.home_nav_search, R.drawable.ic_search),
    MyList(R.string.home_nav_my_list,R.drawable.ic_bookmark),
}
