package org.renvimex.property.wwwfxbrowser;

/**
 * Definice objektu pro uchovani dat o mape
 */
public class GeoObject {
    public double sw_lat=0, sw_lng=0;                   /* souradnice levoho dolniho rohu */
    public double ne_lat=0, ne_lng=0;                   /* souradnice praveho horniho rohu */
    public double center_lat=0, center_lng=0;           /* souradnice stredu */
    public int zoom=10;                                 /* priblizeni */
    public String mapType="ROADMAP";                    /* Typ mapy */
    public String layer="none";                         /* Vrstva */
	public String GeoRSSUrl="";                         /* url na RRS xml, ktere obsahuje markery s odkazy. */
    
    public String style="";
    public String key="";
    public String signature="";
    public int styleType=0;
    public String client="";
    
}
