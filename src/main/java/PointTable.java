/**
 * Interface fields are implicitly static final, but these array elements stay writable.
 */
interface PointTable {

    // six fixed (x, y) coordinates
    public int [][] points = {
            {59, 203},
            {111, 190},
            {142, 141},
            {75, 148},
            {123, 86},
            {198, 150}};
}
