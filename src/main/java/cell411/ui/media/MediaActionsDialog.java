/*
 * Offers a three-item menu for one saved media file and carries out the chosen action. Viewing and
 * sharing both turn the file into a content URI through FileProvider and hand it to another app
 * with read permission granted. Deleting asks for confirmation first and then calls the caller's
 * callback so it can refresh its list.
 */
package cell411.ui.media;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import cell411.streaming.LocalMediaStore;

import com.melnedor.cell411.R;

/** The view / share / delete menu for one saved item. */
public final class MediaActionsDialog {

    /**
     * Must match the authority of a FileProvider declared for the app; otherwise getUriForFile
     * throws IllegalArgumentException, as it also does for a file outside that provider's
     * configured paths.
     */
    private static final String AUTHORITY = "com.melnedor.cell411.file.provider";

    private MediaActionsDialog() {
    }

    /**
     * onChanged is called only from the delete path, and it is called after the user confirms the
     * deletion.
     */
    public static void show(Context ctx, LocalMediaStore.Item item, Runnable onChanged) {
        new AlertDialog.Builder(ctx)
                .setTitle(item.file.getName())
                .setItems(new CharSequence[] {
                        ctx.getString(R.string.media_view),
                        ctx.getString(R.string.media_share),
                        ctx.getString(R.string.media_delete)
                }, (d, which) -> {
                    // The indexes follow the item array order: 0 is view and 1 is share. Any other
                    // index, which here can only be 2, leads to the delete confirmation.
                    if (which == 0) view(ctx, item);
                    else if (which == 1) share(ctx, item);
                    else confirmDelete(ctx, item, onChanged);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static String mime(LocalMediaStore.Item item) {
        // Any kind other than VIDEO is treated as a JPEG photo.
        return item.kind == LocalMediaStore.Kind.VIDEO ? "video/mp4" : "image/jpeg";
    }

    private static void view(Context ctx, LocalMediaStore.Item item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriFor(ctx, item), mime(item));
        // Without this flag the receiving app could not open the content URI, because the file
        // lives in this app's private storage.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // This message is shown when no installed app can handle the MIME type, instead of
            // letting the activity launch fail.
            Toast.makeText(ctx, R.string.media_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private static void share(Context ctx, LocalMediaStore.Item item) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime(item));
        intent.putExtra(Intent.EXTRA_STREAM, uriFor(ctx, item));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            ctx.startActivity(Intent.createChooser(intent,
                    ctx.getString(R.string.media_share)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, R.string.media_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private static void confirmDelete(Context ctx, LocalMediaStore.Item item,
            Runnable onChanged) {
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.media_delete)
                .setMessage(R.string.media_delete_confirm)
                .setPositiveButton(R.string.media_delete, (d, w) -> {
                    // The toast appears only when the file was actually removed. A failed delete
                    // shows nothing.
                    if (LocalMediaStore.deleteQuietly(item.file)) {
                        Toast.makeText(ctx, R.string.media_deleted,
                                Toast.LENGTH_SHORT).show();
                    }
                    // This runs whether or not the delete succeeded, so the list always re-reads
                    // the folders.
                    onChanged.run();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static Uri uriFor(Context ctx, LocalMediaStore.Item item) {
        return FileProvider.getUriForFile(ctx, AUTHORITY, item.file);
    }
}
