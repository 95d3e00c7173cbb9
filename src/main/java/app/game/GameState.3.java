package app.game;

import app.farm.FontSet;
import app.farm.FrameLoop;
import game.model.Achievement;
import game.model.BaseEntry;
import game.model.Building;
import game.model.Crop;
import game.model.Equipment;
import game.model.Event;
import game.model.Facility;
import game.model.Item;
import game.model.Mission;
import game.model.Plot;
import game.model.Player;
import game.model.Policy;
import game.model.Project;
import game.model.Reward;
import game.model.Stage;
import game.model.Table;
import game.model.Terrain;
import game.model.Trait;
import game.model.Trigger;
import game.model.Unit;
import game.model.Villager;

import game.unit.Character;
import game.unit.Squad;
import game.unit.UnitController;

import ralrarex.common.path.PathUtil;
import ralrarex.android.asset.Downloader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.SaveData;

/**
 * 游戏核心状态类
 *
 * 保存游戏中的各类实体数据，并提供绘制、重置和读取用的辅助方法。
 */
public final class GameState {

    private static ralrarex.android.ui.Renderer renderer = null;
    public static final int colorDark;
    public static final int colorGray;
    public static final int colorYellow;
    public static final int colorBlue2;
    public static String[] dataKeys;
    public static int[] dataOffsets;
    public static final byte[][] byteTable34;
    public static final String[] stringTable;
    public static final int[][] dirOffsetsC;
    private static Random random;
    // 游戏实体数据数组
    public Player[] players;
    public Reward[] rewards;
    public Event[] events;
    public Project[] projects;
    public Terrain[] terrains;
    public Stage[] stages;
    public Facility[] facilities;
    public Unit[] units;
    public Policy[] policies;
    public Trigger[] triggers;
    public Mission[] missions;
    public Achievement[] achievements;
    public Crop[] crops;
    public Trait[] traits;
    public Building[] buildings;
    public Squad squad;
    public Character character;
    public SaveData slotData;
    public Equipment[] equipment;
    public Item[] itemEntries;
    public String[] titles;
    public int titleIndex;
    public int bufferState;
    public String currentText;
    public Table[] tables;
    public Villager[] villagers;
    public FontSet fontSet;
    public int[] params = new int[16];
    public Vector logs = new Vector();
    public Plot[] plots = new Plot[0];
    public Vector drawList = new Vector();
    public Vector updateList = new Vector();
    public int[][] monthlyStats;
    public long[] monthlyIncome;
    public long[] monthlyExpense;
    public long[] monthlyBalance;
    public int selectedMonth;
    public int selectedRow;
    boolean resetOnLoad;

    /**
     * 绘制滚动条
     * 
     * 用于在游戏中绘制垂直滚动条，支持显示滚动条的位置和大小
     * 
     * @param g 图形上下文
     * @param x 滚动条左上角 x 坐标
     * @param y 滚动条左上角 y 坐标
     * @param h 滚动条总高度
     * @param i 当前显示项的索引
     * @param j 可滚动的项总数
     */
    public static void drawScrollBar(Graphics g, int x, int y, int h,
            int i, int j) {
        // Raising j to at least 3 keeps the divisor j+1 at 4 or more, so the thumb height
        // h*4/(j+1) never exceeds h.
        if (j < 3) {
            j = 3;
        }
        
        // 绘制滚动条背景轨道
        g.setColor(Graphics.rgb(90, 59, 10));
        // The track is 5 wide, starting one pixel left of and above x/y, which leaves a 1-pixel
        // rim around the 3-wide thumb.
        g.fillRect(x - 1, y - 1, 5.0F, h + 2);
        
        // 绘制滚动条轨道内侧填充
        g.setColor(Graphics.rgb(141, 111, 77));
        g.fillRect(x + 1, y, 1.0F, h - 2);
        
        // 绘制滚动条顶部边缘装饰
        g.setColor(Graphics.rgb(141, 111, 77));
        g.fillRect(x, y, 3.0F, 1.0F);
        
        // 绘制滚动条底部边缘装饰
        g.setColor(Graphics.rgb(141, 111, 77));
        g.fillRect(x, y - 1 + h - 2, 3.0F, 1.0F);
        
        // 防止除零错误
        if (j < 0) {
            j = 0;
        }
        
        // 计算滑块位置
        int b2 = y + i * h / (j + 1);
        // The thumb covers four items' share of the track. With h=100, j=9 and i=3, the thumb is
        // 40 high and starts 30 below y.
        int k = h * 4 / (j + 1);
        
        // 确保滑块不超出滚动条范围
        if (b2 + k > y + h) {
            k = y + h - b2;
        }
        
        // 只有当滑块高度大于 0 时才绘制
        if (k > 0) {
            // 绘制滑块主体
            g.setColor(Graphics.rgb(255, 141, 73));
            g.fillRect(x, b2, 3.0F, k);
            
            // 绘制滑块四角
            g.setColor(Graphics.rgb(255, 141, 73));
            g.fillRect(x, b2, 1.0F, 1.0F);
            g.fillRect(x + 3 - 1, b2, 1.0F, 1.0F);
            g.fillRect(x, b2 + k - 1, 1.0F, 1.0F);
            g.fillRect(x + 3 - 1, k + b2 - 1, 1.0F, 1.0F);
        }
    }
    
    /**
     * 绘制带框框
     * 
     * 绘制一个带有外边框和内填充的框
     * 
     * @param g 图形上下文
     * @param x 框左上角 x 坐标
     * @param y 框左上角 y 坐标
     * @param w 框宽度
     * @param h 框高度
     * @param borderColor 外边框颜色
     * @param fillColor 内填充颜色
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h,
                                 int borderColor, int fillColor) {
        // 绘制外边框
        drawWithColor(g, x, y, w - 1, h - 1, borderColor);
        
        // 绘制内填充
        drawBevel(g, x + 1, y + 1, w - 2, h - 2, fillColor);
    }
    
    /**
     * 绘制双边框
     * 
     * 绘制一个带有四层的框，从外到内依次绘制
     * 
     * @param g 图形上下文
     * @param x 框左上角 x 坐标
     * @param y 框左上角 y 坐标
     * @param w 框宽度
     * @param h 框高度
     * @param borderColor1 第一层颜色
     * @param bgColor 第二层颜色
     * @param borderColor2 第三层颜色
     * @param decoColor 第四层颜色
     */
    public static void drawThickFrame(Graphics g, int x, int y, int w, int h,
                                     int borderColor1, int bgColor, int borderColor2, int decoColor) {
        // 第一层
        drawWithColor(g, x, y, w - 1, h - 1, borderColor1);
        
        // 第二层
        drawWithColor(g, x + 1, y + 1, w - 3, h - 3, bgColor);
        
        // 第三层
        drawWithColor(g, x + 2, y + 2, w - 5, h - 5, borderColor2);
        
        // 第四层
        drawBevel(g, x + 3, y + 3, w - 6, h - 6, decoColor);
    }
    
    /**
     * 绘制渐变填充矩形
     * 
     * 用于在游戏中绘制一个带有渐变填充效果的矩形，支持从顶部到底部的颜色渐变
     * 
     * @param g 图形上下文
     * @param x 矩形左上角 x 坐标
     * @param y 矩形左上角 y 坐标
     * @param w 矩形宽度
     * @param h 矩形高度
     * @param startR 渐变起始 R 值
     * @param startG 渐变起始 G 值
     * @param startB 渐变起始 B 值
     * @param endR 渐变结束 R 值
     * @param endG 渐变结束 G 值
     * @param endB 渐变结束 B 值
     */
    public static void drawGradient(Graphics g,
                               int x, int y, int w, int h,
                               int startR, int startG, int startB,
                               int endR, int endG, int endB) {
        // 确保宽度和高度大于零
        if (w <= 0 || h <= 0) {
            // Zero or negative size draws nothing and skips the step division.
            return;
        }
        
        // 计算渐变结束位置
        int endY = y + h;
        
        // 计算每 4 行的颜色变化步长
        double stepR = (double)(endR - startR) / (h / 4 + 1);
        double stepG = (double)(endG - startG) / (h / 4 + 1);
        double stepB = (double)(endB - startB) / (h / 4 + 1);
        
        // 初始化当前颜色
        double currentR = startR + 0 * stepR;
        double currentG = startG + 0 * stepG;
        double currentB = startB + 0 * stepB;
        
        // 绘制渐变矩形
        while (y < endY) {
            // 确保颜色值在有效范围内
            if (currentR > 255) currentR = 255;
            if (currentR < 0) currentR = 0;
            if (currentG > 255) currentG = 255;
            if (currentG < 0) currentG = 0;
            if (currentB > 255) currentB = 255;
            if (currentB < 0) currentB = 0;
            
            // 设置当前颜色
            g.setColor(Graphics.rgb((int)currentR, (int)currentG, (int)currentB));
            
            // 计算当前行的高度（确保不超出边界）
            int currentHeight = y + 4 > endY ? endY - y : 4;
            
            // 绘制当前行
            g.fillRect(x, y, w, currentHeight);
            
            // 更新位置和颜色
            y += currentHeight;
            currentR += stepR;
            currentG += stepG;
            currentB += stepB;
        }
    }
    
    /**
     * 绘制图块
     * 绘制精灵某一帧的各个部件
     * 
     * @param g 图形上下文
     * @param x 目标 x 坐标
     * @param y 目标 y 坐标
     * @param width 绘制宽度，-1 表示使用部件原宽度
     * @param height 绘制高度，-1 表示使用部件原高度
     * @param spriteSet 精灵数据
     * @param frameIndex 帧索引
     * @param scaleWidth 第二组宽度，-1 表示使用部件原宽度
     * @param scaleHeight 第二组高度，-1 表示使用部件原高度
     */
    public static void drawTiles(Graphics g, int x, int y, int width,
                                  int height, ralrarex.android.ui.SpriteData spriteSet, int frameIndex,
                                  int scaleWidth, int scaleHeight) {
        SpriteSet sprite2 = spriteSet.getSheet();
        int[][] frames = spriteSet.getFrameParts(frameIndex);
        for (int i = 0; i < frames.length; i++) {
            // Frame part columns: 1 is the image index (negative means skip), 2 and 3 the source
            // x/y, 4 and 5 the source size, 6 and 7 the offset from x/y.
            if (frames[i][1] >= 0) {
                // width/height replace the first size pair passed to drawScaledRegion.
                // scaleWidth/scaleHeight replace the second pair. -1 keeps the part's own size
                // from columns 4 and 5.
                int w2 = width == -1 ? frames[i][4] : width;
                int h2 = height == -1 ? frames[i][5] : height;
                int x2 = frames[i][2];
                int y2 = frames[i][3];
                int w = scaleWidth == -1 ? frames[i][4] : scaleWidth;
                int h = scaleHeight == -1 ? frames[i][5] : scaleHeight;
                g.drawScaledRegion(sprite2.images[frames[i][1]], x + frames[i][6], y + frames[i][7],
                        w2, h2, x2, y2, w, h);
            }
        }
    }
    
    /**
     * 绘制单个精灵
     * 绘制精灵的特定帧
     * 
     * @param g 图形上下文
     * @param x 目标 x 坐标
     * @param y 目标 y 坐标
     * @param sprite 精灵集
     * @param imgIndex 精灵索引
     * @param buffIndex 帧号偏移
     * @param activityAnchorX 计算帧号用的第一个索引（从 1 开始）
     * @param activityAnchorY 计算帧号用的第二个索引（从 1 开始）
     */
    public static void drawSprite(Graphics g, int x, int y,
                                   SpriteSet sprite, int imgIndex, int buffIndex,
                                   int activityAnchorX, int activityAnchorY) {
        // Each (activityAnchorX, activityAnchorY) pair owns two consecutive frames, chosen by
        // buffIndex. For example, 2, 2 with buffIndex 1 gives frame (1+2)*2+1 = 7.
        sprite.parts[imgIndex].draw(g, x, y, sprite.images, (activityAnchorX - 1 +
                (activityAnchorY - 1) * 2) * 2 + buffIndex);
    }
    
    /**
     * 绘制瓦片行
     * 用第 2 帧平铺填满指定区域
     * 
     * @param g 图形上下文
     * @param x 目标 x 坐标
     * @param y 目标 y 坐标
     * @param sprite 精灵数据
     * @param width 绘制宽度，-1 表示使用瓦片宽度
     */
    public static void drawRow(Graphics g, int x, int y,
                                ralrarex.android.ui.SpriteData sprite, int width) {
        // 获取当前瓦片的尺寸信息
        short[] tileInfo = sprite.getFrameInfo(0x02);
        
        // 计算实际绘制宽度
        int actualWidth = width == -1 ? tileInfo[2] : width;
        int tileHeight = tileInfo[3];
        
        // 设置裁剪区域，确保只绘制在指定区域内
        g.setClip(x, y, actualWidth, tileHeight);
        
        // 获取精灵集
        SpriteSet spriteSheet = sprite.getSheet();
        
        // 平铺绘制
        for (int currentX = x; currentX < x + actualWidth; currentX += tileInfo[2]) {
            for (int currentY = y; currentY < y + tileHeight; currentY += tileInfo[3]) {
                sprite.draw(g, currentX, currentY, spriteSheet.images, 2);
            }
        }
        
        // 清除裁剪区域
        g.resetClip();
    }
    
    /**
     * 绘制瓦片块
     * 绘制某一帧的所有部件
     * 
     * @param g 图形上下文
     * @param x 目标 x 坐标
     * @param y 目标 y 坐标
     * @param tile 精灵数据
     * @param scaleIndex 帧索引
     * @param widthi 绘制宽度，-1 表示使用原宽度
     * @param height 绘制高度，-1 表示使用原高度
     */
    public static void drawTileGrid(Graphics g, int x, int y,
                                     ralrarex.android.ui.SpriteData tile, int scaleIndex, int widthi,
                                     int height) {
        SpriteSet spriteSet = tile.getSheet();
        int[][] frameData = tile.getFrameParts(scaleIndex);
        for (int index = 0; index < frameData.length; index++) {
            int[] frame = frameData[index];
            if (frame[1] >= 0) {
                // Only the first size pair can be overridden. The second pair is always the part's
                // own columns 4 and 5.
                int drawWidth = widthi == -1 ? frame[4] : widthi;
                int drawHeight = height == -1 ? frame[5] : height;
                g.drawScaledRegion(spriteSet.images[frame[1]], x + frame[6], y + frame[7],
                        drawWidth, drawHeight, frame[2], frame[3], frame[4], frame[5]);
            }
        }
    }
    
    /**
     * 绘制区域
     * 
     * @param g 图形上下文
     * @param sprite 精灵数据
     * @param reg 图像
     * @param index 帧索引
     */
    public static void drawRegion(Graphics g,
                                   int x, int y,
                                   ralrarex.android.ui.SpriteData sprite,
                                   ralrarex.android.ui.Image reg,
                                   int index) {
        int[][] frameData = sprite.getFrameParts(index);
        for (int i = 0; i < frameData.length; i++) {
            int[] frame = frameData[i];
            if (frame[1] >= 0) {
                // Parts are cut from the supplied image, not from the sheet. Column 1 only decides
                // whether a part is drawn.
                g.drawRegion(reg, x + frame[6], y + frame[7], frame[2],
                        frame[3], frame[4], frame[5]);
            }
        }
    }
    
    /**
     * 按第 3 列（下标 2）的值排序
     * 
     * @param list 列表
     * @param startIndex 开始索引
     * @param endIndex 结束索引
     */
    private void sortByKey(int[][] list, int startIndex, int endIndex) {
        // In-place ascending sort of rows by column 2 over the inclusive range
        // startIndex..endIndex. Rows are swapped as references, and equal keys may change order.
        int l = startIndex, r = endIndex;
        // Pivot choice: take the first row whose key differs from the row at l. If none differs,
        // every key in the range is equal and the range is already sorted.
        while (l != r) {
            int i;
            for (i = l + 1; i <= r && list[l][2] == list
                    [i][2]; i++) {
            }
            if (i > r) {
                i = -1;
            } else {
                // The pivot is the larger of the two distinct keys. The smaller key always lands
                // left and the pivot row always stays right, so both parts shrink and the loop
                // ends.
                if (list[l][2] >= list[i][2]) {
                    i = l;
                }
            }
            if (i == -1) {
                break;
            }
            int k = list[i][2];
            int j = r;
            i = l;
            // Partition: rows with key below k move left, rows with key k or above move right.
            while (i <= j) {
                while (i <= r && list[i][2] < k) {
                    i++;
                }
                while (j >= l && list[j][2] >= k) {
                    j--;
                }
                if (i > j) {
                    break;
                }
                int[] t = list[i];
                list[i] = list[j];
                list[j] = t;
                i++;
                j--;
            }
            // Recurse on the left part and keep looping on the right part, so only one side uses
            // recursion depth.
            sortByKey(list, l, i - 1);
            l = i;
        }
    }
    
    /**
     * 检查权限
     * 
     * @param id 权限 ID
     * @return boolean
     */
    public static boolean hasPermission(int id) {
        return checkPermission(id, 0);
    }
    
    /**
     * 检查权限
     * 
     * @param id 权限 ID
     * @param state 标志
     * @return boolean
     */
    public static boolean checkPermission(int id, int state) {
        // renderer is read here without a null check, so it must be assigned before any permission
        // check.
        String menu = renderer.getPrimaryId();
        String menu2 = renderer.getSecondaryId();
        // 2097152 is 1<<21 and applies to the primary id. 4194304 is 1<<22 and applies to the
        // secondary id.
        if (menu.equals(menuLabels[id]) && renderer.hasFlag(
                2097152) || renderer.hasFlag(
                state)) {
            return true;
        }
        if (menu2.equals(menuLabels[id]) && renderer.hasFlag(
                4194304) || renderer.hasFlag(
                state)) {
            return true;
        }
        return false;
    }
    
    /**
     * 检查是否为当前游戏状态
     * 
     * @param stateCode 状态
     * @return boolean
     */
    public static boolean isCurrentState(ralrarex.android.screen.Screen stateCode) {
        // Reference comparison with the loop's current scene.
        return stateCode == FrameLoop.getInstance().currentState();
    }
    
    /**
     * 下载数据
     * 
     * @param action 动作
     * @param data 数据
     * @return byte[]
     */
    public static byte[] downloadData(String action, String data)
            throws IOException {
        // A null argument leaves its parameter out entirely. Action "x" with null data appends
        // only "&ver=110&cm=x".
        String command = prefixIfNotNull("&cm=", action);
        String result = prefixIfNotNull("&r=", data);
        return Downloader.fetch(PathUtil.apiUrl
                + "&ver=110" + command + result, null, true);
    }
    
    /**
     * 解析整数列表
     * 
     * @param data 数据
     * @return int[]
     */
    public static int[] parseIntList(String data) {
        String[] s = ralrarex.android.util.StringUtil.split(data, ",", true);
        int[] i = new int[s.length];
        for (int j = 0; j < i.length; j++) {
            // Any token that is not an integer throws NumberFormatException.
            i[j] = Integer.parseInt(s[j]);
        }
        return i;
    }
    
    /**
     * 转换向量
     * 
     * @param vector 向量
     * @return int[]
     */
    public static int[] toIntArray(java.util.Vector vector) {
        int[] i = new int[vector.size()];
        for (int 
                j = 0; j < i.length; j++) {
            // Every element must be a non-null Integer, or this throws ClassCastException or
            // NullPointerException.
            i[j] = ((
                    Integer)vector.elementAt(j)).intValue();
        }
        return i;
    }
    
    /**
     * 读取整数数组
     * 
     * @param data 数据
     * @param length 长度，-1 表示使用数据中的长度
     * @return int[]
     */
    private static int[] readIntArray(byte[] data, int length)
            throws IOException {
        java.io.
                ByteArrayInputStream bais = new java.io.
        ByteArrayInputStream(data);
        // The leading int is the stored count. With a fixed length, extra values are ignored and
        // missing ones stay 0. Count 5 with length 3 reads three values.
        int i = ralrarex.android.util.StreamUtil.readInt(bais);
        int[] ai = new int[length == -1 ? i : length];
        for (int j = 0; j < i && j < ai.length; j++) {
            ai[j] = ralrarex.android.util.StreamUtil.readInt(bais);
        }
        bais.close();
        return ai;
    }
    
    /**
     * 查找邻居
     * 
     * @param map 地图数据
     * @param x 横坐标
     * @param y 纵坐标
     * @return 链接的格子，或四邻中第 0 项最小的格子
     */
    public static int[] findNeighborTile(int[][][] map, int x, int y) {
        int[] ai = null;
        // Column 5 holds the row and column 4 the column of a linked cell. The lookup is
        // map[row][column].
        if (map[y][x][5] != -1) {
            ai = map[map[y][x][5]][map[
                y][x][4]];
        } else {
            // Without a link, pick the in-bounds neighbour with the smallest column 0. The strict
            // < keeps the first one in dirOffsetsC order on ties.
            int i = 0x7fffffff;
            for (int j = 0; j < dirOffsetsC.length; j++) {
                int x2 = x + dirOffsetsC[j][0];
                int y2 = y + dirOffsetsC[j][1];
                // Bounds use map[0].length for every row, so all rows must have equal length.
                if (y2 >= 0 && map.length > y2 && x2 >= 0 &&
                        map[0].length > x2 && map[y2][x2][0] < i) {
                    ai = map[y2][x2];
                    i = ai[0];
                }
            }
        }
        // This is null when no neighbour is in bounds or every neighbour's column 0 is
        // Integer.MAX_VALUE.
        return ai;
    }
    
    /**
     * 按类型创建以 id 为下标的数组
     * 
     * @param entries 条目数组
     * @param type 类型
     * @return 新数组
     */
    public static BaseEntry[] createTypedArray(BaseEntry[] entries, int type) {
        // The array is sized max id + 1, so ids must be non-negative. Empty input gives a length-1
        // array.
        int maxIndex = 0;
        for (int i = 0; i < entries.length; i++) {
            if (maxIndex < entries[i].id) {
                maxIndex = entries[i].id;
            }
        }
        maxIndex += 1;
        // The runtime array type follows type, so callers can cast the result to the concrete
        // array type. Storing an entry of another class throws ArrayStoreException.
        BaseEntry[] array = null;
        if (type == 1) {
            array = new Villager[maxIndex];
        }
        if (type == 2) {
            array = new Plot[maxIndex];
        }
        if (type == 3) {
            array = new Table[maxIndex];
        }
        if (type == 4) {
            array = new Equipment[maxIndex];
        }
        if (type == 5) {
            array = new Player[maxIndex];
        }
        if (type == 6) {
            array = new Reward[maxIndex];
        }
        if (type == 7) {
            array = new Event[maxIndex];
        }
        if (type == 9) {
            array = new Stage[maxIndex];
        }
        if (type == 10) {
            array = new Unit[maxIndex];
        }
        if (type == 11) {
            array = new Trigger[maxIndex];
        }
        if (type == 12) {
            array = new Mission[maxIndex];
        }
        if (type == 13) {
            array = new Crop[maxIndex];
        }
        if (type == 14) {
            array = new Policy[maxIndex];
        }
        if (type == 15) {
            array = new Trait[maxIndex];
        }
        if (type == 16) {
            array = new Terrain[maxIndex];
        }
        if (type == 17) {
            array = new Item[maxIndex];
        }
        if (type == 18) {
            array = new Project[maxIndex];
        }
        if (type == 19) {
            array = new Building[maxIndex];
        }
        if (type == 20) {
            array = new Achievement[maxIndex];
        }
        if (type == 21) {
            array = new Facility[maxIndex];
        }
        for (int i = 0; i < entries.length; i++) {
            // Ids not present stay null. With duplicate ids, the later entry wins.
            array[entries[i].id] = entries[i];
        }
        return array;
    }
    
    /**
     * 重置组件
     */
    private void resetAll() {
        // Entries may be null, so every loop below skips empty slots.
        for (int i = 0; i < plots.length; i++) {
            if (plots[i] != null) {
                plots[i].resetTurn();
            }
        }
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] != null) {
                equipment[i].counter = 0;
                equipment[i].progress = 0;
                equipment[i].state = 0;
                equipment[i].busy = false;
                // Flag bit 1 makes state start at 1, and unlock below is skipped for those
                // entries.
                if (equipment[i].hasFlag(
                        1)) {
                    equipment[i].state = 1;
                }
                if (equipment[i].hasFlag(
                        16777216)) {
                    equipment[i].locked = true;
                }
                equipment[i].timer = 0;
                // Unlock only when upkeep is at most slotData.values[19]; slotData must already be
                // loaded.
                if (equipment[i].upkeep <= slotData.values[
                        19] && equipment[i].state != 1) {
                    equipment[i].unlock();
                }
            }
        }
        for (int i = 0; i < villagers.length; i++) {
            if (villagers[i] != null) {
                villagers[i].resetTurn();
            }
        }
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].resetDay();
            }
        }
        for (int i = 0; i < rewards.length; i++) {
            if (rewards[i] != null) {
                rewards[i].count = 0;
                // Across these loops, flag bit 1 sets the initial value to 1 instead of 0.
                if (rewards[i].hasFlag(
                        1)) {
                    rewards[i].count = 1;
                }
            }
        }
        for (int i = 0; i < events.length; i++) {
            if (events[i] != null) {
                events[i].setState(0);
                if (events[i].hasFlag(
                        1)) {
                    events[i].setState(1);
                }
                // New Vectors replace the old ones, so anything still holding the old lists keeps
                // its contents.
                events[i].playerStates = new Vector();
                events[i].queuedStates = new Vector();
            }
        }
        for (int i = 0; i < stages.length; i++) {
            if (stages[i] != null) {
                stages[i].first = 0;
                if (stages[i].hasFlag(
                        1)) {
                    stages[i].first = 1;
                }
                stages[i].second = 0;
            }
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                units[i].level = 0;
                if (units[i].hasFlag(
                        1)) {
                    units[i].level = 1;
                }
            }
        }
        for (int i = 0; i < triggers.length; i++) {
            if (triggers[i] != null) {
                triggers[i].fired = false;
                triggers[i].setPhase(0);
                if (triggers[i].hasFlag(
                        1)) {
                    triggers[i].setPhase(1);
                    triggers[i].fired = false;
                }
            }
        }
        for (int i = 0; i < missions.length; i++) {
            if (missions[i] != null) {
                missions[i].level = 0;
                if (missions[i].hasFlag(
                        1)) {
                    missions[i].level = 1;
                }
                missions[i].progress = 999;
            }
        }
        for (int i = 0; i < crops.length; i++) {
            if (crops[i] != null) {
                crops[i].progress = 0;
                if (crops[i].hasFlag(
                        1)) {
                    crops[i].progress = 1;
                }
                crops[i].targetId = -1;
                crops[i].diseased = true;
                crops[i].growth = -1;
                crops[i].maxGrowth = 0;
                crops[i].plantedOn = -1;
                crops[i].wateredOn = -1;
                crops[i].fertilizedOn = -1;
                crops[i].harvestedOn = -1;
                crops[i].diedOn = -1;
                crops[i].lastTended = -1;
                crops[i].firstSprout = -1;
                crops[i].shippedOn = -1;
                crops[i].soldOn = -1;
            }
        }
        for (int i = 0; i < traits.length; i++) {
            if (traits[i] != null) {
                traits[i].rank = 0;
                if (traits[i].hasFlag(
                        1)) {
                    traits[i].rank = 1;
                }
            }
        }
        for (int i = 0; i < terrains.length; i++) {
            if (terrains[i] != null) {
                terrains[i].spare = 0;
                if (terrains[i].hasFlag(
                        1)) {
                    terrains[i].spare = 1;
                }
            }
        }
        for (int i = 0; i < projects.length; i++) {
            if (projects[i] != null) {
                projects[i].recordId = 0;
                if (projects[i].hasFlag(
                        1)) {
                    projects[i].recordId = 1;
                }
                projects[i].done = new int[0];
                projects[i].required = new int[0];
                projects[i].active = true;
                projects[i].finished = false;
                projects[i].startMonth = 0;
                projects[i].endMonth = 0;
                projects[i].started = false;
            }
        }
        for (int i = 0; i < achievements.length; i++) {
            if (achievements[i] != null) {
                achievements[i].lastRank = 0;
                if (achievements[i].hasFlag(
                        1)) {
                    achievements[i].lastRank = 1;
                }
                achievements[i].rank = 100;
                achievements[i].flags2 = 0;
            }
        }
        for (int i = 0; i < policies.length; i++) {
            if (policies[i] != null) {
                policies[i].setPhase3(0);
                policies[i].activated = true;
            }
        }
        for (int i = 0; i < facilities.length; i++) {
            if (facilities[i] != null) {
                facilities[i].reset();
            }
        }
        for (int i = 0; i < this.itemEntries.length; i++) {
            if (this.itemEntries[i] != null) {
                Item[] itemEntries = this.itemEntries;
            }
        }
        for (int i = 0; i < this.buildings.length; i++) {
            if (this.buildings[i] != null) {
                Building[] buildings = this.buildings;
            }
        }
        // This final pass runs after resetTurn has been called on the same plots.
        for (int i = 0; i < plots.length; i++) {
            if (plots[i] != null) {
                plots[i].changed = false;
            }
        }
    }
    
    /**
     * 初始化运行时字段
     */
    private void initFields() {
        // The per-slot arrays all have 12 entries, matching the rotation table rows.
        this.monthlyStats = new int[12][4];
        this.monthlyIncome = new long[12];
        this.monthlyExpense = new long[12];
        this.monthlyBalance = new long[12];
        // -1 marks these as not yet set.
        this.selectedMonth = -1;
        this.selectedRow = -1;
        this.squad = null;
        this.character = null;
        this.titles = null;
        this.titleIndex = 0;
        this.bufferState = 0;
        this.currentText = null;
        this.drawList = new Vector();
        this.updateList = new Vector();
    }
    
    /**
     * 推进轮换表中的 5 项，并设置第 3、4 项的初始值
     */
    private void initRotation() {
        // Advance five consecutive rows starting at slotData.values[1], wrapping at 12. Starting at
        // 10 gives 10, 11, 0, 1, 2.
        for (int i = 0; i < 5; i++) {
            // Adding the length keeps the index non-negative for slotData.values[1] down to -12.
            advance((slotData.values[1] + i + this.monthlyStats.length) %
                    this.monthlyStats.length);
        }
        // Rows 3 and 4 are set after advance, so these values replace whatever advance wrote
        // there. Only columns 0 and 1 of row 4 are set.
        this.
                monthlyStats[3][0] = 0;
        this.monthlyStats[3][1] = 0;
        this.monthlyStats[3][2] = 0;
        this.monthlyStats[3][3] = 0;
        this.monthlyStats[4][0] = 1;
        this.monthlyStats[4][1] = 2;
    }
    
    /**
     * range must be non-zero, or % throws ArithmeticException. The result lies in 0..|range|-1.
     */
    public static int randomBelow(int range) {
        return Math.abs(random.nextInt() % range);
    }
    
    public static int max(int a, int b) {
        return a >= b ? a : b;
    }
    
    public static int findIndex(Player botContext, int level) {
        // Scan from the top and return the highest index whose limit is at most level. For limits
        // {0,10,50}, level 30 gives 1. A level below every limit also gives 0.
        for (int i = botContext.stockLimits.length - 1; i >= 0; i--) {
            if (level >= botContext.stockLimits[i]) {
                return i;
            }
        }
        return 0;
    }
    
    public static int getCategoryCode(Reward event) {
        // null gives -1, gold 2 gives 106, gold 0 gives 112, and any other value gives 100.
        return event == null ? -1 :
                (event.gold == 2 ? 106 :
                (event.gold == 0 ? 112 : 100));
    }
    
    /**
     * 返回持有该二维表的对象编码（类别基数加下标），找不到时返回 -1
     */
    private int findOwner(int[][] eventParam) {
        // Matching uses reference identity (==), not table contents. The first match in scan order
        // wins.
        for (int players = 0; players < tables.length; players++) {
            if (tables[players] != null) {
                if (eventParam == tables[players].secondary) {
                    // Codes are a category base plus an index. An index of 1000 or more would
                    // overlap the next base.
                    return 0 + players;
                }
            }
        }
        for (int buildings = 0; buildings < projects.length; buildings++) {
            if (projects[buildings] != null) {
                if (eventParam == projects[buildings].bonuses) {
                    return 1000 + buildings;
                }
                if (eventParam == projects[buildings].rewards) {
                    return 2000 + buildings;
                }
                if (eventParam == projects[buildings].bonuses) {
                    return 3000 + buildings;
                }
            }
        }
        for (int policy = 0; policy < policies.length; policy++) {
            if (policies[policy] != null) {
                if (eventParam == policies[policy].effects) {
                    return 4000 + policy;
                }
            }
        }
        for (int building = 0; building < this.buildings.length; building++) {
            if (this.buildings[building] != null) {
                if (eventParam == this.buildings[building].altLayout) {
                    return 5000 + building;
                }
            }
        }
        for (int villagers = 0; villagers < equipment.length; villagers++) {
            if (equipment[villagers] != null) {
                if (eventParam == equipment[villagers].costTable) {
                    return 6000 + villagers;
                }
            }
        }
        for (int reward = 0; reward < facilities.length; reward++) {
            if (facilities[reward] != null) {
                if (eventParam == facilities[reward].rates) {
                    return 7000 + reward;
                }
                if (eventParam == facilities[reward].requirements) {
                    return 8000 + reward;
                }
            }
        }
        for (int reward = 0; reward < achievements.length; reward++) {
            if (achievements[reward] != null) {
                if (eventParam == achievements[reward].conditionTable) {
                    return 9000 + reward;
                }
                if (eventParam == achievements[reward].rewardTable) {
                    return 10000 + reward;
                }
                if (eventParam == achievements[reward].bonusTable) {
                    return 11000 + reward;
                }
            }
        }
        return -1;
    }
    
    private static String prefixIfNotNull(String prefix, String value) {
        // An empty string still gets the prefix. Only null is dropped.
        return value == null ? "" : prefix + value;
    }
    
    /**
     * 从流中读取单位控制器列表；数量为 -1 时返回 null
     */
    private Vector readVector(InputStream in) throws IOException {
        // A count of -1 gives null, and 0 gives an empty vector.
        int size = ralrarex.android.util.StreamUtil.readInt(in);
        if (size == -1) {
            return null;
        }
        // All controllers are built first, then loaded in stream order in a second pass.
        Vector vector = new Vector();
        for (int i = 0; i < size; i++) {
            vector.addElement(new UnitController());
        }
        for (int i = 0; i < vector.size(); i++) {
            ((UnitController)vector.elementAt(i)).load(in);
        }
        // With resetOnLoad, controllers in state 0 are taken out of their group and released by
        // their owner before those references are dropped.
        if (this.resetOnLoad) {
            for (int connections = 0; connections < vector.size(); connections++) {
                UnitController unitController = (UnitController)vector.elementAt(connections);
                if (unitController.state == 0) {
                    unitController.resetTargetState();
                    unitController.clearState();
                    if (unitController.group != null) {
                        unitController.group.members.removeUnit(unitController);
                    }
                    // Nulling comes after removeUnit/release, which still need the reference.
                    unitController.group = null;
                    if (unitController.owner != null) {
                        unitController.owner.release(unitController);
                    }
                    unitController.owner = null;
                    unitController.setMode(0);
                }
            }
        }
        return vector;
    }
}
