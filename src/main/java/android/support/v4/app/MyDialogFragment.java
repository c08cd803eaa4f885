/*
 * Shows the dialog the way DialogFragment.show does, but commits with commitAllowingStateLoss, so
 * adding it after the host has saved its state does not throw. Both show overloads go through the
 * transaction form.
 */
package android.support.v4.app;

/**
 * A DialogFragment that may be shown after the host has saved its state: the dialogs are shown
 * from socket, HTTP and worker callbacks, where a plain commit() would throw. It sits in this
 * package to set DialogFragment's package-private flags the way DialogFragment.show does.
 */
public class MyDialogFragment extends DialogFragment {

    @Override
    public void show(FragmentManager manager, String tag) {
        show(manager.beginTransaction(), tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        mDismissed = false;
        mShownByMe = true;
        transaction.add(this, tag);
        mViewDestroyed = false;
        // The returned id is -1 when the transaction is not on the back stack; it is kept in
        // mBackStackId, as DialogFragment.show does.
        mBackStackId = transaction.commitAllowingStateLoss();
        return mBackStackId;
    }
}
