/**
 * Holds one road slice's kind, plane, size and x offsets, its list of roadside objects starting at
 * pObj, and left and right object masks.
 */
public class road_slice
{
    public int nType;
    public int nPlane;
    public slice_obj pObj;
    public int nWidth;
    public int nHeight;
    public int nOffsetX;
    public int nAltOffsetX;
    public int nRightObjMask;
    public int nLeftObjMask;

    public road_slice()
    {
        nType = 0;
        nPlane = 0;
        pObj = null;
        nWidth = 0;
        nHeight = 0;
        nOffsetX = 0;
        nAltOffsetX = 0;
        nRightObjMask = 1;
        nLeftObjMask = 1;
    }
}
