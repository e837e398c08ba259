/*
 * Five paper cut options: full and partial, each with or without a feed, plus tear-off.
 */
package escpos.raster;

public enum CutType {
    FullCut,
    PartialCut,
    FullCutWithFeed,
    PartialCutWithFeed,
    TearOff
}
