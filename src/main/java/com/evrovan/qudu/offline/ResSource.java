/*
 * Contract for a resource provider: read a named resource as a stream or as text, and refresh
 * resources from a remote source.
 */
package com.evrovan.qudu.offline;

import java.io.InputStream;

public interface ResSource {
    InputStream openStream(String resName);
    String getString(String resName);

    void update();
}
