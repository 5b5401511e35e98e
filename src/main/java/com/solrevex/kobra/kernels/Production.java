/*
 * Represents a grammar production taken from a parse tree node. children holds the labels of the
 * node's children, and t keeps the node itself for printing and cloning. Equality looks only at
 * the child labels, while ordering and the string form also use t's own label, as in "NP: DT NN".
 */
package com.solrevex.kobra.kernels;

import edu.stanford.nlp.trees.Tree;

import java.util.List;

public class Production implements Comparable{
      		private static final long serialVersionUID = -5725476964814959244L;
		private String[] children;
                private Tree t;
                
		/**
                 * 
                 * @param t Tree to be translated to production
                 */
                public Production(Tree t){
                    // Copies the label of each child of t, in order.
                    this.t=t;
                    children=new String[t.getChildrenAsList().size()];
                    for (int i=0;i<children.length;i++){
                        children[i]=t.getChild(i).value();
                    }
                }

                public Production(List<Tree> children) {                
                    // A production built this way has no tree, so toString, compareTo and clone
                    // need setT first.
                    this.t=null;
                    setChildren(children);                
                }

                public String[] getChildren() {
                    return children;
                }

                public void setChildren(String[] children) {
                    // Stores the given array itself, so later changes to that array show through.
                    this.children = children;
                }

              
                public void setChildren(List<Tree> children) {
                   this.children = new String[children.size()];
                    for (int i=0; i<children.size();i++){
                        this.children[i]=children.get(i).value();
                    }
                }

               
                public Tree getT() {
                    return t;
                }

                public void setT(Tree t) {
                    this.t = t;
                }
                
                @Override
                public boolean equals(Object o){
                    // o must be a Production. Two productions are equal when their child labels
                    // match one by one, whatever their parent labels.
                    Production temp=(Production)o;
                    if (temp.size()==size()){
                        for (int i=0;i<size();i++){
                            if (!temp.getChild(i).equals(getChild(i))) return false;
                        }
                    }else return false;
                    return true;
                }

                public int size(){
                    return children.length;
                }

                public String getChild(int i){
                    return children[i];
                }
                
                @Override
                public int compareTo(Object o){
                    // Compares the other production to this one, so the toString order is
                    // reversed. Example: "VP: VB" against "NP: DT NN" gives a positive result, so
                    // NP sorts after VP.
                    Production temp=(Production)o;
                    return temp.toString().compareTo(toString());
                }
                
                @Override
                public Production clone(){
                    // Rebuilds from t, so the clone's children come from t's current children
                    // rather than from this array.
                    return new Production(getT());
                }
                
                /**
                 * Returns a nice String representation of the production 
                 * @return String representation of this
                 */
                @Override
                public String toString(){

                    String out=t.value()+":";
                    for (Tree temp: t.getChildrenAsList()){
                        out+=" "+temp.value();
                    }
                    return out;
                }
}
