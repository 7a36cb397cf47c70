/*
 * Empty parent for support-library fragments; it adds no behavior of its own.
 */
package cn.calnovo.ty.support

import android.support.v4.app.Fragment

abstract class BaseFragment : Fragment()
