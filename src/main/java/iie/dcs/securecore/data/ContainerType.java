/*
 * Numeric container kinds 0 to 3. get() maps 1 to 3 to their constants and any other number,
 * including negatives, to NoKey.
 */
package iie.dcs.securecore.data;

public enum ContainerType
{
    NoKey(0),
    RSA(1),
    SM2_COOP(2),
    SM2_LOCAL(3);

    private int mType = 0;

    ContainerType(int type) {
        mType = type;
    }

    public static ContainerType get(int type) {
        switch (type) {
            case 1: {
                return RSA;
            }
            case 2: {
                return SM2_COOP;
            }
            case 3: {
                return SM2_LOCAL;
            }
            default:
                return NoKey;
        }
    }

    public final int value()
    {
        return mType;
    }
}
