/* Stand-in for Matisse's GlideEngine (not served by any registry here): only the members this app calls. */
package com.zhihu.matisse.engine.impl;

/**
 * Names the image loader for the picker's thumbnails. The stand-in hands picking to the system
 * picker, which draws its own thumbnails, so there is nothing for it to load.
 */
public class GlideEngine {
}
