/*
 * Stand-in for the phone's shared storage, which Robolectric has no provider for: MediaStore's
 * downloads (authority "media": insert a file by RELATIVE_PATH and DISPLAY_NAME) and the external
 * storage documents provider behind a picked folder (createDocument in a tree). Both keep real
 * files below one folder; install() registers them with the content resolver.
 */
package de.evnoto.tsdeos.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;

public class Storage extends ContentProvider {

  public static final String DOCUMENTS = "com.android.externalstorage.documents";
  private static final Map<String, File> MEDIA = new ConcurrentHashMap<>();
  private static File root;

  /** Registers both providers on a new, empty storage. */
  public static void install() throws IOException {
    root = Files.createTempDirectory("storage").toFile();
    MEDIA.clear();
    Robolectric.setupContentProvider(Storage.class, MediaStore.AUTHORITY);
    Robolectric.setupContentProvider(Storage.class, DOCUMENTS);
  }

  /** A file of the storage by its path, as "Download/TSDE/Mail/x.pdf". */
  public static File file(String path) {
    return new File(root, path);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues v) {
    File f = file(v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/"
        + v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    f.getParentFile().mkdirs();
    Uri item = uri.buildUpon().appendPath(String.valueOf(MEDIA.size() + 1)).build();
    MEDIA.put(item.toString(), f);
    return item;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (!"android:createDocument".equals(method)) return null;
    Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
    String id = DocumentsContract.getDocumentId(parent) + "/"
        + extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    document(id).getParentFile().mkdirs();
    Bundle out = new Bundle();
    out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id));
    return out;
  }

  /** "primary:Download/X" lies at Download/X. */
  private static File document(String id) {
    return file(id.substring(id.indexOf(':') + 1));
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File f = DOCUMENTS.equals(uri.getAuthority()) ? document(DocumentsContract.getDocumentId(uri))
        : MEDIA.get(uri.toString());
    if (f == null) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues v, String selection, String[] args) {
    return 0;
  }
}
