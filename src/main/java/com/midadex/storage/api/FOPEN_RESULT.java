/*
 * Reply to an open request: file index, result code and file size.
 */
package com.midadex.storage.api;

class FOPEN_RESULT {
    public long size = -1;
    public int result = -1;
    public short index = -1;
}
