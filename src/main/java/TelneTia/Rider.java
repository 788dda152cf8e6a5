package TelneTia;

/**
 * Arrays stay null and counts stay zero until something assigns them.
 */
final class Rider
{

    int columns = 0;

    int rows = 0;

    int grid[][];

    short timeLeft = 0;

    short speed = 0;

    boolean finished;

    boolean collected[];

    boolean crashed;

    boolean visited[];

    int pickupCount;

    short xPositions[];

    short yPositions[];

    short angles[];

    int segmentCount;

    short scaleX[];

    short scaleY[];

    short offsets[];

    int frameIndex;

    short heights[];

    short widths[];

    Rider()
    {
        pickupCount = 0;
        segmentCount = 0;
        frameIndex = 0;
    }
}
