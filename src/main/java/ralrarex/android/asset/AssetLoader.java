package ralrarex.android.asset;

import ralrarex.common.path.PathUtil;
import ralrarex.android.util.IndexedList;

/**
 * ralrarex asset loader<br>
 * <br>
 * Loads asset bytes by name, either from an in-memory table of named blobs or from storage.
 * Once a base path is set, names are read from storage under it.
 * If the asset can not be found, a {@code null} value will be returned.
 */
public final class AssetLoader {
	protected static final int STATUS_TYPE_ASYNC = 2;
	protected static final int STATUS_TYPE_LOAD = 3;
	protected static int storageMode = 0;
	protected static int capacity = 0;
	private static String basePath = null;
	private String pendingName = null;
	private static IndexedList names = new IndexedList();
	private static IndexedList blobs = new IndexedList();
	private int loadMode = STATUS_TYPE_LOAD;
	private boolean loaded = false;

	private AssetLoader() {
	}

	public static void setBasePath( final String path ) {
		storageMode = STATUS_TYPE_ASYNC;
		capacity = 8;
		basePath = path;
		
		// A slash is appended only when missing, so basePath always ends with one. A null path
		// throws here.
		if(!path.endsWith("/")) basePath += "/";
	}
	
	/**
	 * @param name asset name
	 * @return the asset's bytes, or {@code null} if it is not found
	 */
	public static byte[] loadBytes( final String name ) {
		final String requestedName = PathUtil.normalize(name);
        AssetLoader loader = null;
        byte[] data = null;
        
        try{
            // Each call builds a fresh loader whose loadMode starts as STATUS_TYPE_LOAD, so that
            // case is the one taken.
            loader      = new AssetLoader();
            final String normalizedName = PathUtil.normalize(requestedName);
            
            switch( loader.loadMode ){
                case STATUS_TYPE_ASYNC: {
                	// look the name up in the in-memory blob table
                	final String blobName = PathUtil.normalize(normalizedName);
                	int blobIndex = -1;
					if( loader.loadMode == STATUS_TYPE_ASYNC ){
						// names and blobs are parallel lists, and the blob at a name's index holds
						// its bytes. On duplicate names the first match wins.
						for( int i = 0; i < names.size; i++ ){
							if( blobName.compareTo( ( String ) names.items[i] ) == 0 ){
								blobIndex = i;
								break;
							}
						}
	                }
					data = blobIndex != -1 ? ( byte[] ) blobs.items[blobIndex] : null;
                	break;
                }
                case STATUS_TYPE_LOAD:
                	data = AssetReader.read( basePath == null ? normalizedName : basePath + normalizedName );
                	break;
            }
            
        }  finally {
            // This runs even when the read throws, and the exception still reaches the caller.
            if( loader != null ){
                loader.pendingName     = null;
            }
        }
        return data;
	}
}
