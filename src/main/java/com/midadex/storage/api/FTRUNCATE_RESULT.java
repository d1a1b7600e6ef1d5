/*
 * Reply to a truncate request, holding file index and result code.
 */
package com.midadex.storage.api;

class FTRUNCATE_RESULT {
    public short index = -1;
    public int result = -1;
}
