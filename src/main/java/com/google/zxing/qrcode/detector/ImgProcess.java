package com.google.zxing.qrcode.detector;

import com.google.zxing.common.BitMatrix;

import org.opencv.core.Point;
import org.opencv.core.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers that grow a rectangle strip by strip while the set pixels it holds keep touching its
 * edges, up to a minimum finder size.
 */
public class ImgProcess {
    /***
     * compute the center position of the point list
     * @param pointList the point list
     * @return the center Point of the list
     */
    public static Point computePointsCenter(List<Point> pointList)
    {
        // A null or empty list yields (0,0), which callers can't tell apart from a real center at
        // the origin.
        Point center = new Point(0,0);
        if(pointList != null && pointList.size() > 0)
        {
            for (Point point : pointList) {
                center.x += point.x;
                center.y += point.y;
            }
            center.x /= pointList.size();
            center.y /= pointList.size();
            // Math.rint rounds halves to the even integer: points (1,2) and (2,3) give (1.5, 2.5)
            // and then (2, 2).
            center.x = Math.rint(center.x);
            center.y = Math.rint(center.y);
        }
        return center;
    }

    /**
     * @param base 以base为基准
     * @param incRect
     * @param direction 派生方向
     * @param inc 增长的像素值
     */
    public static void getIncreaseRect(Rect base, Rect incRect,int direction,int inc,int imgW,int imgH)
    {
        // Direction 0 copies base into incRect. Directions 1 to 4 describe a strip of inc pixels above,
        // below, left of or right of base, and grow base in place by that strip. In cases 2 and 4
        // only incRect is clamped to the image, not base.
        switch(direction)
        {
            case 0:
                incRect.x = base.x;
                incRect.y = base.y;
                incRect.width = base.width;
                incRect.height = base.height;
                break;
            case 1:
                int tempInc;
                // Upward growth stops at row 0. With base.y = 3 and inc = 5 the strip is rows 0 to
                // 2 and base.y becomes 0. At base.y = 0 the strip has height 0.
                if(base.y - inc <= 0)
                {
                    tempInc = base.y;
                }
                else
                    tempInc = inc;
                incRect.x = base.x;
                incRect.y = base.y - tempInc;
                incRect.height = tempInc;
                incRect.width = base.width;
                base.y -= tempInc;
                base.height += tempInc;
                break;
            case 2:
                incRect.x = base.x;
                incRect.y = base.y + base.height;
                incRect.height = inc;
                incRect.width = base.width;
                base.height += inc;
                break;
            case 3:
                // Like upward growth, leftward growth stops at column 0.
                tempInc = base.x - inc <= 0 ? base.x : inc;
                incRect.x = base.x - tempInc;
                incRect.y = base.y;
                incRect.height = base.height;
                incRect.width = tempInc;
                base.x -= tempInc;
                base.width += tempInc;
                break;
            case 4:
                incRect.x = base.x + base.width;
                incRect.y = base.y;
                incRect.height = base.height;
                incRect.width = inc;
                base.width += inc;
                break;
            default:
                break;
        }

        //validate incRect
        incRect.x = Math.min(incRect.x,imgW);
        // Clamps the strip origin into the image, or just past its last column or row.
        incRect.x = Math.max(incRect.x,0);
        incRect.y = Math.min(incRect.y,imgH);
        incRect.y = Math.max(incRect.y,0);
        // When the strip overruns the image, its width becomes imgW - x. For example, imgW =
        // 100, x = 95 and width 10 give width 5, covering columns 95 to 99. A strip wholly past
        // the edge gets width 0, and the scan loops then do nothing.
        if(incRect.x + incRect.width > imgW)
            incRect.width = imgW - incRect.x;
        if(incRect.y + incRect.height > imgH)
            incRect.height = imgH - incRect.y;
    }

    //check whether this region has color or not
    public static List<Point> scanColorZone(BitMatrix img,Rect zoneToCheck,int finderMinW,int finderMinH,int inc)
    {
        // Returns every set pixel scanned. zoneToCheck is grown in place, so the caller sees the
        // final searched area.
        List<Point> markPixelList = new ArrayList<>();
        int imgH = img.getHeight();
        int imgW = img.getWidth();
        //scan the zone
        Rect incRect = new Rect();
        // Direction 0 only copies the zone, so this first pass covers the zone itself and inc plays no
        // part.
        getIncreaseRect(zoneToCheck,incRect,0,inc,imgW,imgH);
        boolean top = false;
        boolean left = false;
        boolean bottom = false;
        boolean right = false;
        int startX = incRect.x;
        int endX = incRect.x + incRect.width;
        int startY = incRect.y;
        int endY = incRect.y + incRect.height;
        for(int y = startY;y < endY;++y)
        {
            for(int x = startX;x < endX;++x)
            {
                // A set pixel on an outer row or column means the mark may go on past that side,
                // so that side is flagged for growth. A corner pixel flags two sides.
                if(img.get(x,y))
                {
                    if(!top && y == startY)
                    {
                        top = true;
                    }
                    if(!left && x == startX)
                    {
                        left = true;
                    }
                    if(!bottom && y == endY - 1)
                    {
                        bottom = true;
                    }
                    if(!right && x == endX - 1)
                    {
                        right = true;
                    }
                    markPixelList.add(new Point(x,y));
                }
            }
        }
        // A side stops growing once the zone already reaches the minimum finder size in that
        // direction: height for top and bottom, width for left and right.
        if(zoneToCheck.height >= finderMinH)
        {
            top = false;
            bottom = false;
        }
        if(zoneToCheck.width >= finderMinW)
        {
            left = false;
            right = false;
        }
        //whether we should continue to scan
        while(bottom || left || right || top)
        {
            //scan the top increaseZone
            if(top)
            {
                getIncreaseRect(zoneToCheck,incRect,1,inc,imgW,imgH);
                startX = incRect.x;
                endX = startX + incRect.width;
                startY = incRect.y;
                endY = startY + incRect.height;
                //judge whether the increaseZone has mark point or not
                top = false;
                // A strip can flag its own outer side again and the two sides it runs along. It
                // never flags the opposite side, whose edge it doesn't touch.
                for(int y = startY;y < endY;++y)
                {
                    for(int x = startX;x < endX;++x)
                    {
                        if(img.get(x,y))
                        {
                            // y != 0 and x != 0 keep a strip at the image border from flagging
                            // growth that can add no rows or columns there.
                            if(!top && y == startY && y != 0)
                                top = true;
                            if(!left && x == startX && x != 0)
                                left = true;
                            if(!right && x == endX - 1)
                                right = true;
                            markPixelList.add(new Point(x,y));
                        }
                    }
                }
                // The size limits are applied again after every strip because the zone just grew.
                // Along with running out of edge pixels, this is what ends the loop.
                if(zoneToCheck.height >= finderMinH)
                {
                    top = false;
                    bottom = false;
                }
                if(zoneToCheck.width >= finderMinW)
                {
                    left = false;
                    right = false;
                }
            }
            //scan the bottom increaseZone
            if(bottom)
            {
                getIncreaseRect(zoneToCheck,incRect,2,inc,imgW,imgH);
                startX = incRect.x;
                endX = startX + incRect.width;
                startY = incRect.y;
                endY = startY + incRect.height;
                //judge whether the increaseZone has mark point or not
                bottom = false;
                for(int y = startY;y < endY;++y)
                {
                    for(int x = startX;x < endX;++x)
                    {
                        if(img.get(x,y))
                        {
                            if(!left && x == startX)
                                left = true;
                            if(!right && x == endX - 1)
                                right = true;
                            if(!bottom && y == endY - 1)
                                bottom = true;
                            markPixelList.add(new Point(x,y));
                        }
                    }
                }
                if(zoneToCheck.height >= finderMinH)
                {
                    top = false;
                    bottom = false;
                }
                if(zoneToCheck.width >= finderMinW)
                {
                    left = false;
                    right = false;
                }
            }
            //scan the left increaseZone
            if(left)
            {
                getIncreaseRect(zoneToCheck,incRect,3,inc,imgW,imgH);
                startX = incRect.x;
                endX = startX + incRect.width;
                startY = incRect.y;
                endY = startY + incRect.height;
                //judge whether the increaseZone has mark point or not
                left = false;
                for(int y = startY;y < endY;++y)
                {
                    for(int x = startX;x < endX;++x)
                    {
                        if(img.get(x,y))
                        {
                            if(!left && x == startX)
                                left = true;
                            if(!top && y == startY)
                                top = true;
                            if(!bottom && y == endY - 1)
                                bottom = true;
                            markPixelList.add(new Point(x,y));
                        }
                    }
                }

                if(zoneToCheck.height >= finderMinH)
                {
                    top = false;
                    bottom = false;
                }
                if(zoneToCheck.width >= finderMinW)
                {
                    left = false;
                    right = false;
                }
            }
            //scan the right increase zone
            if(right)
            {
                getIncreaseRect(zoneToCheck,incRect,4,inc,imgW,imgH);
                startX = incRect.x;
                endX = startX + incRect.width;
                startY = incRect.y;
                endY = startY + incRect.height;
                //judge whether the increaseZone has mark point or not
                right = false;
                for(int y = startY;y < endY;++y)
                {
                    for(int x = startX;x < endX;++x)
                    {
                        if(img.get(x,y))
                        {
                            if(!top && y == startY)
                                top = true;
                            if(!right && x == endX - 1)
                                right = true;
                            if(!bottom && y == endY - 1)
                                bottom = true;
                            markPixelList.add(new Point(x,y));
                        }
                    }
                }
                if(zoneToCheck.height >= finderMinH)
                {
                    top = false;
                    bottom = false;
                }
                if(zoneToCheck.width >= finderMinW)
                {
                    left = false;
                    right = false;
                }
            }
        }
        return markPixelList;
    }
}
