// Stand-in for Litematica's BlockInfoListType (the schematic mod is not served by any registry).
package fi.dy.masa.litematica.util;

/** Which blocks of a placement the verifier looks at; here always all of them. */
public enum BlockInfoListType {
    ALL
}
