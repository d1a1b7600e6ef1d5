/*
 * Reply to a close request: server result code and file index.
 */
package com.midadex.storage.api;

class FCLOSE_RESULT {
    public int result = -1;
    public short index = -1;
}
