/*
 * Selects one of two drawer pins.
 */
package escpos.raster;

public enum DrawerPin {
    No1,
    No2
}
