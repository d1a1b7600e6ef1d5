/*
 * Reply to a write request: index, result and bytes written.
 */
package com.midadex.storage.api;

class FWRITE_RESULT {
    public short index = -1;
    public int result = -1;
    public long written = -1;
}
