package com.solrevex.kobra.kernels;

/**
 * Edit distance kernel over space-separated tokens: exp(-gamma * d), where d is the number of token
 * insertions, deletions and substitutions that turn one sentence into the other.
 */
public class KernelEdit extends Kernel<String> {

    public KernelEdit(Parameter p) {
        super(p);
    }

    @Override
    public double getK() {
        return 0;
    }

    /**
     * Levenshtein distance between the token sequences. Example: "der Hund bellt" and "die Katze
     * bellt" differ by two substitutions.
     */
    private int distance(String[] a, String[] b) {
        // Only two rows of the table are kept: prev[j] is the distance from the first i-1 tokens
        // of a to the first j tokens of b.
        int[] prev = new int[b.length+1];
        int[] cur = new int[b.length+1];
        for (int j=0;j<=b.length;j++) prev[j]=j;
        for (int i=1;i<=a.length;i++) {
            cur[0]=i;
            for (int j=1;j<=b.length;j++) {
                int sub = prev[j-1] + (a[i-1].equals(b[j-1]) ? 0 : 1);
                // Takes the cheapest of a match or substitution, a deletion, or an insertion.
                cur[j]=Math.min(sub, Math.min(prev[j], cur[j-1])+1);
            }
            int[] tmp=prev;
            prev=cur;
            cur=tmp;
        }
        // After the last swap, prev holds the row for all of a.
        return prev[b.length];
    }

    /**
     * Equal sentences give 1, so the cosine normalization of Kernel leaves the value as it is.
     */
    @Override
    public double unnormalizedKernel(String a, String b) {
        // Splits on single spaces, so two adjacent spaces give an empty token. With gamma 0.5, a
        // distance of 2 gives exp(-1), about 0.37.
        return Math.exp(-para.gamma*distance(a.split(" "), b.split(" ")));
    }
}
