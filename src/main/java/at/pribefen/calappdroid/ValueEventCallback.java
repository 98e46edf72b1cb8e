/*
 * Declares a single callback that receives a list of online results from IndiComTCPCommands.
 */
package at.pribefen.calappdroid;

import java.util.List;

interface ValueEventCallback {
      void callback(List<IndiComTCPCommands.RTPOnlineResult> results);
}
