/**
 * Node of a singly linked list of roadside sprites at x, y; set fills every field at once.
 */
public class slice_obj
{
    public int x;
    public int y;
    public Sprite pSprite;
    public slice_obj pNext;
    public int type;

    public slice_obj()
    {
        x = 0;
        y = 0;
        pSprite = null;
        pNext = null;
    }

    public final void set(int type, int x, int y, Sprite spr, slice_obj next)
    {
        this.type = type;
        this.x = x;
        this.y = y;
        pSprite = spr;
        pNext = next;
    }

    /**
     * Makes this node follow obj by pointing obj's pNext here.
     */
    public final void link(slice_obj obj)
    {
        obj.pNext = this;
    }
}
