/*
 * Static plane geometry for laying out nodes against a region. It builds a convex hull from points
 * by gift wrapping, scales a polygon about its vertex average, intersects infinite lines and
 * splits a polygon into closed edge segments. movePointInConvexPolygon follows the ray from the
 * center through a point to the edge it crosses, and moveNodes applies this to each non-fixed
 * visible node.
 */
package graphview.graph;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Polygon {

    /**
     * Cross product of first→second and second→point. With first (0,0), second (1,0) and point
     * (0,1), it gives 1·1 − 0·(−1) = 1, which is positive for counterclockwise points in y-up
     * axes.
     */
    public static double getZ(Point2D point,Point2D first,Point2D second) {
        return (second.getX() - first.getX()) * (point.getY() - second.getY()) - (second.getY() - first.getY()) * (point.getX() - second.getX());
    }
    
    public static boolean isLeft(Collection<Point2D> points,Point2D first,Point2D second) {
        if (first.equals(second))
            return false;
        // The endpoints are skipped by reference, and collinear points (z = 0) still count as
        // left. The line is therefore a hull edge when no point has negative z.
        for (Point2D point:points) {
            if (point==first || point==second)
                continue;
            double z=getZ(point,first,second);
            if (z<0)
                return false;
        }
        return true;
    }

    public static List<Point2D> getConvexPolygon(List<Point2D> points) {
        if (points.size()<3)
            return null;
        List<Point2D> polygon=new ArrayList<Point2D>();
        Point2D first=null;
        // Starts from the leftmost point, taking the first one found on ties.
        for (Point2D point:points)
            if (first==null || point.getX()<first.getX())
                first=point;
        polygon.add(first);
        Point2D last=first;
        do {
            Point2D next=null;
            for (Point2D point:points)
                if (point.equals(last))
                    continue;
                else if (isLeft(points,last, point)) {
                    next=point;
                    break;
                }
            if (next==null)
                return null;
            polygon.add(next);
            last=next;
        }
        while (last==first || !isLeft(points,last, first));
        return polygon;
    }

    public static List<Point2D> scalePolygon(List<Point2D> polygon,double scale) {
        Point2D center=getCenter(polygon);
        List<Point2D> res=new ArrayList<Point2D>();
        for (Point2D point:polygon)
            res.add(new Point2D.Double(scale*point.getX()+(1-scale)*center.getX(), scale*point.getY()+(1-scale)*center.getY()));
        return res;
    }

    public static Point2D getCenter(Collection<Point2D> points) {
        if (points.isEmpty())
            return null;
        Point2D res=new Point2D.Double();
        for (Point2D point:points)
            res=new Point2D.Double(res.getX()+point.getX(),res.getY()+point.getY());
        return new Point2D.Double(res.getX()/points.size(), res.getY()/points.size());
    }

    public static Point2D intersection(Point2D first1,Point2D last1,Point2D first2,Point2D last2) {
        double x1=first1.getX();
        double x2=last1.getX();
        double y1=first1.getY();
        double y2=last1.getY();
        double dx=x2-x1;
        double dy=y2-y1;
        // Each line is written as a·x + b·y + c = 0 through its two points, and the crossing is
        // solved by Cramer's rule.
        double a1=dy;
        double b1=-dx;
        double c1=-x1*dy+y1*dx;

        x1=first2.getX();
        x2=last2.getX();
        y1=first2.getY();
        y2=last2.getY();
        dx=x2-x1;
        dy=y2-y1;
        double a2=dy;
        double b2=-dx;
        double c2=-x1*dy+y1*dx;

        double d=a1*b2-a2*b1;
        // Parallel or degenerate lines give d = 0. Example: (0,0)–(1,0) against (2,−1)–(2,1) gives
        // d = 2 and the point (2,0).
        if (d==0d)
            return null;
        return new Point2D.Double((b1*c2-b2*c1)/d,(c1*a2-c2*a1)/d);
    }
    
    public static List<Segment> getSegments(List<Point2D> polygon) {
        List<Segment> res=new ArrayList<Segment>();
        Point2D prev=null;
        if (polygon.size()>=2)
            for (Point2D point:polygon) {
                // The first segment closes the ring from the last vertex to the first, so n
                // vertices give n segments.
                res.add(new Segment(prev!=null ? prev : polygon.get(polygon.size()-1), point));
                prev=point;
            }
        return res;
    }
    
    public static Point2D movePointInConvexPolygon(Point2D point,List<Point2D> polygon,boolean moveOutside) {
        Point2D center=getCenter(polygon);
        if (point.equals(center))
            return point;
        for (Segment segment:getSegments(polygon)) {
            Point2D first=segment.first;
            Point2D second=segment.second;
            Point2D intersection=intersection(center,point,first,second);
            if (intersection==null)
                continue;
            double fsDist=first.distance(second);
            double ifDist=intersection.distance(first);
            double isDist=intersection.distance(second);
            // The hit must lie within the edge, tested by both endpoint distances not exceeding
            // its length.
            if (ifDist>fsDist || isDist>fsDist)
                continue;
            double cpDist=center.distance(point);
            double icDist=intersection.distance(center);
            double ipDist=intersection.distance(point);
            // A hit between the center and the point means the point is on or past this edge.
            // Outside mode keeps the point, and inside mode clamps it to the edge.
            if (ipDist<=cpDist && icDist<=cpDist)
                return moveOutside ? point : intersection;
            // A hit beyond the point means the point is inside. Hits behind the center fall
            // through to the next edge, and if no edge qualifies the result is null.
            if (ipDist<icDist) 
                return moveOutside ? intersection : point;
        }
        return null;        
    }
    
    public static void moveNodes(Graph graph,List<Point2D> polygon,boolean moveOutside) {
        if (polygon!=null)
            for (Node node:graph.getVisibleNodes()) {
                if (node.isFixed)
                    continue;
                Point2D point=node.getPoint2D();
                Point2D updatedPoint=movePointInConvexPolygon(point, polygon, moveOutside);
                if (updatedPoint!=null)
                    node.setPoint2D(updatedPoint);
            }
    }
    
    
}
