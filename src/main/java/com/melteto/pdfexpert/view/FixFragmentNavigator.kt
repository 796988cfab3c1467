/*
 * Registered under the navigator name "fragment", so it takes the stock fragment navigator's
 * place. Each destination's fragment is tagged with its destination id as a string and stays in
 * the fragment manager. Navigating only hides all other fragments and shows it. navigate pushes
 * ids onto a private back stack, and popBackStack drops the top and reshows the id beneath. Both
 * go through show, which commits one transaction per change.
 */
package com.melteto.pdfexpert.view

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import androidx.navigation.fragment.FragmentNavigator

/**
 * A FragmentNavigator whose destinations keep their fragment: navigating hides the shown one and
 * shows (or first adds, with the destination's arguments) the target, so fragments get
 * onHiddenChanged instead of being recreated.
 */
@Navigator.Name("fragment")
class FixFragmentNavigator(
    private val context: Context,
    private val fragmentManager: FragmentManager,
    private val containerId: Int
) : FragmentNavigator(context, fragmentManager, containerId) {

    /**
     * Destination ids in navigation order; the last one is on screen.
     */
    private val backStack = ArrayDeque<Int>()

    override fun navigate(
        destination: Destination,
        args: Bundle?,
        navOptions: NavOptions?,
        navigatorExtras: Navigator.Extras?
    ): NavDestination? {
        // Checked before show and push, since afterwards the top id would always match. A
        // single-top repeat still shows the fragment but pushes nothing and returns null.
        val singleTop = navOptions?.shouldLaunchSingleTop() == true && backStack.lastOrNull() == destination.id
        show(destination.id) {
            fragmentManager.fragmentFactory.instantiate(context.classLoader, destination.className).apply { arguments = args }
        }
        if (singleTop) return null
        backStack.addLast(destination.id)
        return destination
    }

    override fun popBackStack(): Boolean {
        if (backStack.isEmpty()) return false
        backStack.removeLast()
        backStack.lastOrNull()?.let { show(it, null) }
        return true
    }

    /**
     * create runs only when no fragment carries the tag; pops pass null because the id below was
     * added before.
     */
    private fun show(id: Int, create: (() -> androidx.fragment.app.Fragment)?) {
        val transaction = fragmentManager.beginTransaction()
        fragmentManager.fragments.forEach { if (it.tag != id.toString()) transaction.hide(it) }
        val fragment = fragmentManager.findFragmentByTag(id.toString())
        if (fragment != null) {
            transaction.show(fragment)
        } else if (create != null) {
            transaction.add(containerId, create(), id.toString())
        }
        transaction.setReorderingAllowed(true).commit()
    }
}
