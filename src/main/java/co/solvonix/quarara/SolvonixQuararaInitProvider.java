package co.solvonix.quarara;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Content provider for initializing the SolvonixQuarara SDK.
 * <p>
 * This provider ensures that the application context is set up properly
 * and initializes necessary components for the SDK to function.
 */
public final class SolvonixQuararaInitProvider extends ContentProvider {

    /**
     * The application instance associated with the provider.
     */
    public static Application application;

    /**
     * Retrieves the application instance after verifying that it has been
     * initialized.
     *
     * @return The application instance.
     * @throws IllegalStateException If the provider is not properly initialized.
     */
    public static Application getApplicationInstance() {
        // Set in onCreate. Android creates content providers before Application.onCreate runs, so
        // the value is available from then on.
        if (application != null) {
            return application;
        }
        throw new IllegalStateException("SolvonixQuararaInitProvider is not initialized. " +
                "Did you declare it in AndroidManifest.xml with the correct applicationId?");
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Provider authorities must be unique across installed apps. The library's own
        // package-based name is rejected, because it means the applicationId was not put into the
        // authority.
        if ("co.solvonix.quarara.blitzzcobrowseioinitprovider".equals(info.authority)) {
            throw new IllegalStateException("Incorrect provider authority in manifest. " +
                    "This is usually caused by a missing applicationId variable in build.gradle.");
        }
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        if (context != null) {
            // The application context is kept, not the provider's context. An Activity must not be
            // stored statically.
            application = ((Application) context.getApplicationContext());
            new ActivityWatcher(application);
        }
        // Returning true tells Android the provider loaded. A null context leaves application
        // unset, and getApplicationInstance then throws.
        return true;
    }

    /**
     * This provider exists only to run startup code. It serves no data, so every query and change
     * is a no-op.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull final Uri uri,
                        @Nullable final String[] projection,
                        @Nullable final String selection,
                        @Nullable final String[] selectionArgs,
                        @Nullable final String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull final Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull final Uri uri, @Nullable final ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull final Uri uri, @Nullable final String selection,
                      @Nullable final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull final Uri uri, @Nullable final ContentValues values,
                      @Nullable final String selection,
                      @Nullable final String[] selectionArgs) {
        return 0;
    }

}
