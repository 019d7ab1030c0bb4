/*
 * Adds nothing to FileProvider; it only gives the provider its own class name.
 */
package com.brimemex.lingxiao;

import android.support.v4.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
