/*
 * Nests RegionCode, six region names that RegionTable maps to module codes.
 */
package pelbero.reader2;

public class RegionKeys
{
    public enum RegionCode
    {
        NA, PRC, EU3, PRC2, KR, IN
    }
}
