package actionmode

/**
 * An action mode of this library; the client's callback sees it through an android.view.ActionMode.
 */
open class ActionModeRef
