/*
 * Plain holder for one parsed Twosmacpa entry, filled field by field by TwosmacpaLoader.
 */
package com.jalvemex.ringmacplugin;

/**
 * Twosmacpa 항목 하나를 담는 엔티티.
 */
public class ResultMacpaEntity {
    public int RingNo;
    public int RingPoint;
    public int Point1;
    public int Point2;
    public int Point3;
    public String Macpa1;
    public String Macpa2;
    public String Macpa3;
}
