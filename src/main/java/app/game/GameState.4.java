package app.game;

import app.farm.FrameLoop;
import game.model.Achievement;
import game.model.Building;
import game.model.Villager;
import game.model.Crop;
import game.model.Event;
import game.model.Facility;
import game.model.Equipment;
import game.model.Mission;
import game.model.Plot;
import game.model.Player;
import game.model.Stage;
import game.model.Trigger;
import game.model.Unit;
import game.unit.FarmPlot;
import game.unit.GridCell;
import game.unit.TileMap;
import game.unit.UnitController;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.SaveData;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextUtil;
import ralrarex.android.screen.Screen;

public final class GameState {

    public static final int colorGray  = Graphics.rgb( 0x8F, 0x8F, 0x8F );
    public static final int colorDark  = Graphics.rgb( 0x4F, 0x4F, 0x4F );
    public static final int colorPale  = Graphics.rgb( 0xDC, 0xEF, 0xF5 );

    public static int[] dataOffsets = { 0, 3, 7, 8, 15 };

    public static final String[] messages = new String[] {
            TextUtil.convert("記録がありません"),
            TextUtil.convert("記録がありません"),
            "",
            "",
            "500000", "500000",
            "",
            "",
            "500000", "500000",
            ""
    };

    public static final String[][] resourceFolders = {
            { "system", "save1", "save2" },
            { "xls", "sound", "title", "com", "event", "num", "crop", "chip", "game", "season_chip", "map", "face", "eye", "mouth", "vehicle", "body" }
    };

    public static final SaveData[] EMPTY_SQUADS;

    public static final String[] stringTable;

    private static Random random;

    public Player[]     players;
    public int          selectedMonth;
    public Trigger[]    triggers;
    public Building[]   buildings;
    public Equipment[]  equipment;
    public Villager[]   villagers;
    public Mission[]    missions;
    public long[][][]   history;
    public Crop[]       crops;
    public Achievement[] achievements;
    public Facility[]   facilities;
    public Plot[]       plots = new Plot[0];
    public Event[]      events;
    public Stage[]      stages;
    public TileMap      tileMap;
    public int          selectedRow;
    public SaveData     slotData;
    public Vector       visitors;

    public static void drawFrame( Graphics g, int x, int y, int w, int h, int color ) {
        g.setColor( color );
        g.drawLine( x, y, w, h );
    }

    public static void drawWindow( Graphics g, int x, int y, int w, int h, int colorA, int colorB, int colorC ) {
        // Layers are drawn outermost first, each starting one pixel further in, so every inner
        // layer paints over the previous one.
        drawWithColor( g, x, y, w - 1, h - 1, colorA );
        drawWithColor( g, x + 1, y + 1, w - 3, h - 3, colorB );
        drawBevel( g, x + 2, y + 2, w - 4, h - 4, colorC );
    }

    private static boolean checkScreen( Screen screen ) {
        FrameLoop midlet = FrameLoop.getInstance();
        // True when the frame loop's last sub-state matches the given screen.
        return midlet.matches(midlet.getLastSubState(), screen);
    }

    // a[0] == 1 negates the result, a[1] selects the checked value and the following entries give an inclusive range.
    private boolean evaluateCondition( int[] a ) {
        boolean ret = true;
        try {
            long lx = 0;
            // y is where the range starts. Cases that take a parameter from a[2] move it to 3, and
            // cases that take two parameters move it to 4.
            int y = 2;
            switch ( a[ 1 ] ) {
                // Case 0 is always false before negation, so {1, 0} is always true.
                case 0: ret = false; break;
                case 1:
                    lx = slotData.longValues[ 0 ];
                    break;
                case 2:
                    ret = isSlotFilled( a[ 2 ] );
                    y = 3;
                    break;
                case 3:
                    // One is added to the stored value before the range check, so a stored 4 is
                    // compared as 5.
                    lx = 1 + slotData.values[ 0 ];
                    break;
                case 4:
                    lx = slotData.values[ 1 ];
                    break;
                case 5:
                    ret = slotData.values[ 2 ] == a[ 2 ];
                    y = 3;
                    break;
                case 6:
                    // Stored seconds are compared as whole hours. Example: 7199 gives 1 and 7200
                    // gives 2.
                    lx = slotData.values[ 3 ] / 3600;
                    break;
                case 9: {
                    lx = 0;
                    for( int i = 0; i < tileMap.objects.size(); i++ ) {
                        GridCell cell = (GridCell)tileMap.objects.elementAt( i );
                        if( !cell.isRemoved() ) {
                            Plot p = cell.getPlot();
                            if( p != null && cell.getOwner().id == -1 && ( p.flags & 0x80000 ) != 0 && ( p.flags & 0x200000 ) == 0 && ( p.flags & 0x8000 ) != 0 ) {
                                lx = lx + 1;
                            }
                        }
                    }
                    break;
                }
                case 10: {
                    Equipment unit = equipment[ a[ 2 ] ];
                    lx = unit.count;
                    // With no range entries, the condition is simply "count above zero". Otherwise
                    // the range at a[3] decides.
                    if( 3 >= a.length ) {
                        ret = lx > 0;
                    }
                    y = 3;
                    break;
                }
                case 12: lx = tileMap.typeCounts[ a[ 2 ] ]; y = 3; break;
                case 13: lx = slotData.values[ 17 ]; break;
                case 14: lx = slotData.values[ 18 ]; break;
                case 15: lx = countOpenPages(); break;
                case 16: {
                    lx = 0;
                    for( int i = 0; i < plots.length; i++ ) {
                        if( plots[ i ] != null && plots[ i ].status == 1 )
                            lx++;
                    }
                    break;
                }


                case 17: {
                    lx = 0;
                    for( int i = 0; i < equipment.length; i++ ) {
                        if( equipment[ i ].status == 1 )
                            lx++;
                    }
                    break;
                }

                case 19: ret = slotData.longValues[ 0 ] <= a[ 2 ]; y = 3; break;
                case 20: ret = slotData.values[ 17 ] <= a[ 2 ]; y = 3; break;
                case 21: ret = slotData.values[ 18 ] <= a[ 2 ]; y = 3; break;
                case 22: ret = plots[ a[ 2 ] ].status == 1; y = 3; break;
                case 23: ret = equipment[ a[ 2 ] ].status == 1; y = 3; break;
                case 24: ret = villagers[ a[ 2 ] ].status == 1; y = 3; break;
                case 26: {
                    lx = 0;
                    for( int i = 0; i < tileMap.markers.size(); i++ ) {
                        FarmPlot plot =(FarmPlot) tileMap.markers.elementAt( i );
                        if( plot.occupant.kind == Player.KIND && plot.owner.id == -1 )
                            lx = lx + 1;
                    }
                    break;
                }
                case 27: {
                    int cropType = a[ 2 ];
                    lx = tileMap.typeCounts[ cropType ];

                    // typeCounts is only a quick check. When it is nonzero, the value is recounted
                    // from cells of that type that are not removed.
                    if( lx > 0 ) {
                        lx = 0;

                        for( int i = 0; i < tileMap.objects.size(); i++ ) {
                            GridCell cell = (GridCell)tileMap.objects.elementAt( i );
                            if( cell.getTypeId() == cropType && !cell.isRemoved() )
                                lx = lx + 1;
                        }
                    }
                    y = 3;
                    break;
                }
                case 28: {
                    lx = slotData.longValues[ 4 ];
                    break;
                }

                case 29: {
                    lx = 0;
                    for( int i = 0; i < tileMap.markers.size(); i++ ) {
                        FarmPlot plot =(FarmPlot) tileMap.markers.elementAt( i );
                        if( plot.occupant.kind == Player.KIND && plot.owner.id == -1 ) {
                            int blight = plot.getBlight();
                            if( blight > lx )
                                lx = blight;
                        }
                    }
                    break;
                }

                case 30: lx = slotData.values[ 21 ]; break;
                case 32: lx = selectedRow; break;
                case 33: lx = selectedMonth; break;


                case 34: lx = villagers[ a[ 2 ] ].amount; y = 3; break;
                case 36: {
                    lx = slotData.values[ 23 ];
                    break;
                }

                case 37: {
                    for( int i = 0; i < visitors.size(); i++ ) {
                        if( ((UnitController) visitors.elementAt( i )).state == 3 )
                            lx++;
                    }
                    break;
                }

                case 38: {
                    for( int i = 0; i < events.length; i++ ) {
                        if( events[ i ] != null && events[ i ].state == 2 )
                            lx++;
                    }
                    break;
                }

                case 39: {
                    Player unit = players[ a[ 2 ] ];
                    int stage = findIndex( unit, unit.getTotal() );
                    // Stage is compared against a[3] directly. lx stays 0 here, so any range from
                    // a[4] is checked against 0.
                    y = 4;
                    ret = stage >= a[ 3 ];
                    break;
                }

                case 40: {
                    lx = 0;
                    for( int i = 0; i < players.length; i++ ) {
                        if( players[ i ] != null && players[ i ].status == 1 )
                            lx++;
                    }
                    break;
                }

                case 41: {
                    lx = 0;
                    for( int i = 0; i < villagers.length; i++ ) {
                        if( villagers[ i ] != null && villagers[ i ].status == 1 && villagers[ i ].hasFlag( 8 ) )
                            lx++;
                    }
                    break;
                }

                case 42: {
                    ret = crops[ a[ 2 ] ].position != -1;
                    y = 3;
                    break;
                }

                case 43: {
                    Player unit = players[ a[ 2 ] ];
                    int stage = unit.stage;
                    y = 4;
                    ret = stage >= a[ 3 ];
                    break;
                }

                case 44: lx = slotData.values[ 26 ]; break;
                case 45: {
                    for( int i = 0; i < visitors.size(); i++ ) {
                        UnitController controller = (UnitController) visitors.elementAt( i );
                        // Only controllers in state 0 count. lx starts at 0, so the result is 0
                        // when none match.
                        if( controller.state == 0 && controller.getSpeed() > lx )
                            lx = controller.getSpeed();
                    }
                    break;
                }

                case 46: {
                    for( int i = 0; i < visitors.size(); i++ ) {
                        UnitController controller = (UnitController) visitors.elementAt( i );
                        if( controller.state == 0 && controller.getStrength() > lx )
                            lx = controller.getStrength();
                    }
                    break;
                }

                case 47: {
                    for( int i = 0; i < visitors.size(); i++ ) {
                        UnitController controller = (UnitController) visitors.elementAt( i );
                        if( controller.state == 0 && controller.getStamina() > lx )
                            lx = controller.getStamina();
                    }
                    break;
                }

                case 48: {
                    ret = buildings[ a[ 2 ] ].state == 2;
                    y = 3;
                    break;
                }

                case 49: {
                    lx = stages[ a[ 2 ] ].progress;
                    y = 3;
                    break;
                }

                case 50: {
                    int rank = missions[ a[ 2 ] ].rank;
                    y = 4;
                    ret = rank <= a[ 3 ];
                    break;
                }

                case 51: {
                    for( int i = 0; i < tileMap.markers.size(); i++ ) {
                        FarmPlot plot =(FarmPlot) tileMap.markers.elementAt( i );
                        if( plot.owner.id == -1 ) {
                            int max = plot.getLevel();
                            if( max > lx )
                                lx = max;
                        }
                    }

                    // The unit levels are used only when no owned plot reported a level above 0.
                    if( lx == 0 ) {
                        for( int i = 0; i < players.length; i++ ) {
                            if( players[ i ] != null ) {
                                int max = players[ i ].getLevel();
                                if( max > lx )
                                    lx = max;
                            }
                        }
                    }
                    break;
                }

                case 52: {
                    lx = history[ 1 ][ 0 ][ 0 ];
                    break;
                }

                case 53: {
                    lx = history[ 1 ][ 0 ][ 6 ];
                    break;
                }

                case 54: {
                    lx = slotData.longValues[ 0 ];
                    break;
                }

                case 55: {
                    ret = slotData.values[ 28 ] > a[ 2 ];
                    y = 3;
                    break;
                }

                case 56: {
                    lx = achievements[ a[ 2 ] ].count;
                    y = 3;
                    break;
                }

                case 57: {
                    lx = slotData.values[ 31 ];
                    break;
                }

                case 58: {
                    ret = facilities[ a[ 2 ] ].state == 3;
                    y = 3;
                    break;
                }

                case 59: {
                    ret = BitUtil.isSet( slotData.values[ 6 ], 8 );
                    break;
                }

                case 60: {
                    ret = players[ a[ 2 ] ].status == 1;
                    y = 3;
                    break;
                }

                case 61: {
                    lx = countEmptyCells();
                    break;
                }

                case 62: {
                    lx = players[ a[ 2 ] ].points;
                    y = 3;
                    break;
                }

                case 63: {
                    lx = 0;
                    for( int i = 0; i < triggers.length; i++ ) {
                        if( triggers[ i ] != null ) {
                            Trigger unit = triggers[ i ];
                            if( unit.hasFlag( 16 ) && ( unit ).status == 1 )
                                lx++;
                        }
                    }
                    break;
                }
            }

            // A case that left ret true with no range entries passes without looking at lx. Case
            // numbers without a branch leave ret true and lx at 0.
            if( ret ) {
				if( y < a.length ) {
					ret = ( lx >= a[ y ] ) && ( a.length <= ( y + 1 ) || lx <= a[ y + 1 ] );
				}
			}
            // Negation runs after the range check, so it inverts the whole result.
            if( a[0] == 1 )
				ret = !ret;
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return ret;
    }

    // Splits the text at "&" and parses each part into its own row.
    public static int[][] parseIntTable( String text ) {
        String[] parts = StringUtil.split( text, "&", true );
        int[][] table = new int[ parts.length ][];
        for ( int i = 0; i < table.length; i++ ) {
            table[ i ] = parseIntList( parts[ i ] );
        }
        return table;
    }

    public static int random( int max ) {
        // nextInt can be negative and % keeps the sign, so the result ranges from -(max-1) to
        // max-1. A max of 0 throws ArithmeticException.
        return random.nextInt() % max;
    }

    public static int min( int a, int b ) {
        return a <= b ? a : b;
    }

    public static int computeChance( Player unit ) {
        // The divisor is 6 minus the index of the four summed stats. Index 0 gives 99/6+1 = 17,
        // index 3 gives 33+1 = 34, and index 5 gives 100. An index of 6 divides by zero.
        return 99 / ( 6 - findIndex( unit, unit.getStat( 0 ) + unit.getStat( 1 ) + unit.getStat( 2 ) + unit.getStat( 3 ) ) ) + 1;
    }

    public static int unitTypeCode( Unit unit ) {
        return unit == null ? -1 : unit.type == 2 ? 107 : unit.type == 0 ? 113 : 101;
    }

    public static void drawHatch( Graphics g, int x, int y, int x2, int y2, int color ) {
        g.setColor( color );
        // Draws a slanted line every 3 pixels, starting at x and stopping before x2. Only the
        // local copy of x advances.
        for ( ; x < x2; x += 3 ) {
            g.drawLine( x, y, x + 1, y2 );
        }
    }

    private void drawBox( Graphics g, int x, int y, int w, int h, int colorA, int colorB, int colorC, int colorD, int colorE ) {
        drawPanel( g, x, y, w, h, colorA, colorB, colorC, colorD, colorE );
    }

    private static byte[] toBytes( int[] a ) throws IOException {
        // Dense format: a length prefix followed by every entry as a 4-byte int, including zero
        // and negative values. Example: {7, 9} gives 12 bytes. This is not the format readIntArray
        // expects.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeInt( out, a.length );
        for ( int i = 0; i < a.length; i++ ) {
            StreamUtil.writeInt( out, a[ i ] );
        }
        byte[] bytes = out.toByteArray();
        out.close();
        return bytes;
    }

    // Reads what writeSparseArray wrote; the result has one entry per equipment.
    private int[] readIntArray( InputStream in ) throws IOException {
        int count = StreamUtil.readInt( in );
        int[] a;
        if ( count == -1 ) {
            a = null;
        } else {
            // Sized by equipment.length, not by anything in the stream. Entries that were not written
            // stay 0, which matches the writer skipping non-positive values.
            a = new int[ equipment.length ];
            for ( int i = 0; i < count; i++ ) {
                // The index byte is used as a signed Java byte, so only indices 0 to 127 land in
                // their own slot.
                a[ StreamUtil.readBytes( in, 1 )[ 0 ] ] = StreamUtil.readShort( in );
            }
        }
        return a;
    }

    // Five layers, outermost first: four filled rectangles, each one pixel further in, then an outline.
    private static void drawPanel( Graphics g, int x, int y, int w, int h, int colorA, int colorB, int colorC, int colorD, int colorE ) {
        drawWithColor( g, x, y, w - 1, h - 1, colorA );
        drawWithColor( g, x + 1, y + 1, w - 3, h - 3, colorB );
        drawWithColor( g, x + 2, y + 2, w - 5, h - 5, colorC );
        drawWithColor( g, x + 3, y + 3, w - 7, h - 7, colorD );
        drawBevel( g, x + 4, y + 4, w - 8, h - 8, colorE );
    }

}
