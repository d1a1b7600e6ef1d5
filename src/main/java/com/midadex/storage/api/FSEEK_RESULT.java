/*
 * Reply to a seek request, holding file index and result code.
 */
package com.midadex.storage.api;

class FSEEK_RESULT {
    public short index = -1;
    public int result = -1;
}
