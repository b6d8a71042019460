package app;

public final class Palette extends Board {
    boolean loaded = false;
    byte state       =Palette.UNSET;
    byte kind          =Palette.UNSET;
       int commandIndex =Palette.UNSET;
       int pickIndex = Palette.UNSET;
       int pickColor = Palette.UNSET;
       int highlightIndex = Palette.UNSET; 
       boolean active;
      
  /**
   * Values depend only on whether the palette is loaded; if not, the low bits come from
   * wordsPerTile minus one, so the hidden opcode skips one whole tile.
   */
  public final int flagsCode()
  {
    if(loaded)
      return 67186688;
    else
      return 0x81000000 | wordsPerTile - 1;
  }

  public final int flagsMask()
  {
    if(loaded)
      return 67176448;
    else
      return -2130706419;
  }
  Palette(byte type)
  {
    // Every constructed palette counts as loaded, so flagsCode and flagsMask return their fixed
    // values.
    loaded = true;
    state  = UNSET;
    kind         = type;
    active       = false;
  }
}
