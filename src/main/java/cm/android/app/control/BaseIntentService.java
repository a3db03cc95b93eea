/*
 * Declares an empty public class that holds no fields or methods.
 */
package cm.android.app.control;

public class BaseIntentService {
}
