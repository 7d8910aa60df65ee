// Stand-in for the host program's API: an empty type the host hands in.
package com.netobjects.nfc.api;

public class DAssetManager {
}
