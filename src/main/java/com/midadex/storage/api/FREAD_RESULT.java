/*
 * Reply to a read request: index, result, byte count and bytes.
 */
package com.midadex.storage.api;

class FREAD_RESULT {
    public short index = -1;
    public int result = -1;
    public int size = -1;
    byte[] bytes = null;
}
