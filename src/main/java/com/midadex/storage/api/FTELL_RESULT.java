/*
 * Reply to a tell request: index, result and current position.
 */
package com.midadex.storage.api;

class FTELL_RESULT {
    public short index = -1;
    public int result = -1;
    public long pos = -1;
}
