/*
 * Stand-in for the vendor usage-probe SDK (cmcc.ueprob.agent), which no registry serves.
 * Called members only; records nothing (usage statistics are not part of the app's work).
 */
package cmcc.ueprob.agent;

import android.content.Context;

public class UEProbAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId, String label, int value) {
    }
}
