/*
 * Holds one 3D model: world position, yaw and skew, per-point model, view and screen coordinates,
 * and faces with per-face flags; the constructor sets only scalars and leaves the arrays null.
 */
package TelneTia;

final class Rider
{

    int worldX = 0;

    int worldY = 0;

    int faces[][];

    short pointCount = 0;

    short faceCount = 0;

    boolean projected;

    boolean onScreen[];

    boolean queued;

    boolean enabled[];

    int worldZ;

    short xPositions[];

    short yPositions[];

    short zPositions[];

    int yaw;

    short viewX[];

    short viewY[];

    short viewZ[];

    int skew;

    short screenX[];

    short screenY[];

    Rider()
    {
        worldZ = 0;
        yaw = 0;
        skew = 0;
    }
}
