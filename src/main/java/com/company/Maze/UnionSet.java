/*
 * Disjoint-set forest over the indices 0..len-1. A negative entry marks a root and holds its rank
 * as a negative number; any other entry is the parent index. initArray must run before any other
 * call.
 */
package com.company.Maze;

public class UnionSet {

    int[] array;

    public void initArray(int len) {
        array = new int[len];
        for (int i=0; i<array.length; i++){
            array[i] = -1;
        }
    }

    //寻找根节点父节点，并同时进行路径压缩
    public int findRoot(int x){
        if(array[x]<0){
            return x;
        }else{
            return array[x] = findRoot(array[x]);
        }
    }

    //判断是否在同一个集合/判断根是否相同
    public boolean isSameRoot(int x,int y) {
        return findRoot(x) == findRoot(y);
    }

    /**
     * Both arguments must be roots. The root with the more negative entry stays on top. On a tie,
     * root stays on top and its entry is decremented: joining two fresh roots that both hold -1
     * leaves root at -2 and subRoot pointing to root.
     */
    public void setRoot(int subRoot, int root) {
        if ( array[subRoot] < array[root] )
            array[root] = subRoot;
        else {
            if ( array[subRoot] == array[root] )
                array[root]--;
            array[subRoot] = root;
        }
    }

    public void print(int rowNum, int columnNum) {
        for (int i=0; i<array.length; i++){
            System.out.print(array[i] + ((i+1) % columnNum == 0 ? " \n" : " "));
        }
    }
}
