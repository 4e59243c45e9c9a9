package com.zenravan.heat;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenravan.base.AppHashes;

/**
 * This is the base PurchaseHandler class.
 * It offers basic persistence / synchronization logic.
 *
 * Different store versions have different purchase processes, so this class implements the common logic
 * and subclasses override startPurchase().
 */
public class PurchaseHandler {
    private final Context context;
    private final PurchaseListener listener;
    /**
     * Unlock state held in memory. It is mirrored on disk as a signature under "pai" in the "pai"
     * preferences file.
     */
    private Boolean completed = false;
    private final Boolean persistEnabled = true;

    public interface PurchaseListener {
        // The transaction resolved with a result code.
        public void onResult(PurchaseResult result, Boolean changed);

        // Any request completed
        public void onComplete(Boolean changed);
    }

    public enum PurchaseResult {
        Ok,
        GenericFail,
        AlreadyPurchased,
        TransactionStartFailed,
        NotSupported,
        InvalidProduct,

        COUNT
    }

    PurchaseHandler(PurchaseListener listener, Context context) {
        this.context = context;
        this.listener = listener;

        if(persistEnabled) {
            String signature = computeSignature();
            SharedPreferences data = context.getSharedPreferences("pai", Context.MODE_PRIVATE);

            // A matching stored signature restores completion. onComplete(false) runs inside this
            // constructor, before any subclass constructor body, so subclass fields are still
            // unset at that point.
            if(data.getString("pai", "").equals(signature)) {
                // We have a valid transaction output,
                // Purchase/Restore already completed
                completed = true;
                listener.onComplete(false);
            }
            else {
                // Data is invalid, clear it.
                data.edit().clear().apply();
            }
        }
    }

    private String computeSignature() {
        // Depends on the APK checksum, so a value stored by a different APK no longer matches.
        return AppHashes.sha256(AppHashes.getApkChecksum(context).toString() + "_kk");
    }

    public void clearCompleted() {
        // Only the in-memory flag is reset. The stored signature stays, so the next construction
        // restores completion.
        completed = false;
    }

    void finish(PurchaseResult result, Boolean notify) {
        // finish() never touches the stored signature.
        completed = false;
        listener.onResult(result, notify);
    }

    void complete(Boolean changed) {
        // Only the first call persists and notifies, until completed is cleared again.
        if(!completed) {
            completed = true;

            if(persistEnabled) {
                String signature = computeSignature();
                SharedPreferences data = context.getSharedPreferences("pai", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = data.edit();
                edit.putString("pai", signature);
                edit.apply();
            }

            listener.onComplete(changed);
        }
    }

    public Boolean isCompleted() {
        return completed;
    }

    public void restore() {}

    public Boolean startPurchase() {
        return false;
    }
}
