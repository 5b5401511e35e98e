"""Word vectors for W2VPythonOperator.

	python wordVectors.py DATA_PATH

Reads DATA_PATH/texts.csv, a word a line, and the word vectors kept in DATA_PATH/vectors.txt
(word2vec text format, as gensim's KeyedVectors.save_word2vec_format writes it). Prints one value a
line: W, K, then for each line of texts.csv the K values of its word's vector (the mean over the
line's words, zeros when none of them has a vector). Files are read as bytes (latin-1), so words
match in whatever encoding both files share.
"""
import sys

import numpy as np
from gensim.models import KeyedVectors


def main(data_path):
	vectors = KeyedVectors.load_word2vec_format(data_path + "/vectors.txt", binary=False, encoding="latin-1")
	with open(data_path + "/texts.csv", encoding="latin-1", newline="\n") as f:
		lines = [line.rstrip("\n") for line in f]
	print(len(lines))
	print(vectors.vector_size)
	for line in lines:
		known = [w for w in line.split() if w in vectors.key_to_index]
		feature = np.mean([vectors[w] for w in known], axis=0) if known else np.zeros(vectors.vector_size)
		for v in feature:
			print(float(v))


if __name__ == "__main__":
	main(sys.argv[1])
