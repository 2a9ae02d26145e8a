/*
 * Callbacks from Share's chooser dialogs: the chosen app's label, its target component, or
 * cancellation.
 */
package si.garratia.inuit.android.share;

public interface ShareListener {

    public void onShareSelected(final String key);

    public void onShareAttachmentSelected(final String key, final String packageName, final String className, final String sharedTitle,
            final String sharedText);

    public void onDialogCanceled();
}
