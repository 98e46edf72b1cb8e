/*
 * Declares a Handler subclass with no members of its own.
 */
package at.pribefen.calappdroid;

import android.os.Handler;

public class ValueEventHandler extends Handler {
}
