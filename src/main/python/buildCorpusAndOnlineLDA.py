"""Online LDA for the topic-model operators that run a Python script (LDAPythonOperator,
FactorModelsMatlabOperator).

	python buildCorpusAndOnlineLDA.py DATA_PATH TOPICS SEED ALPHA BETA ITERATIONS [TEST_SIZE]

Reads DATA_PATH/texts.csv. With the TEST_SIZE argument (LDAPythonOperator passes it, empty when not
supervised) a line is a document, its words separated by spaces, and the last TEST_SIZE lines are
test documents; without it (FactorModelsMatlabOperator) a line is "document, word index, count" and
a word is named by its index. Prints one value a line: D, K, the D*K document-topic values document
by document, V, K, the V*K word-topic values word by word, V, the V words; then, for TEST_SIZE > 0,
one prediction per test document from the topic values of the others and their labels in
DATA_PATH/labels.csv (a logistic regression for whole-number labels, else a linear regression).
Files and output are handled as bytes (latin-1), so words come back in the encoding they came in.
"""
import io
import sys

import numpy as np
from scipy.sparse import csr_matrix
from sklearn.decomposition import LatentDirichletAllocation
from sklearn.feature_extraction.text import CountVectorizer
from sklearn.linear_model import LinearRegression, LogisticRegression


def read_lines(file):
	with open(file, encoding="latin-1", newline="\n") as f:
		return [line.rstrip("\n") for line in f]


def main(data_path, topics, seed, alpha, beta, iterations, test_size=None):
	lines = read_lines(data_path + "/texts.csv")
	if test_size is None:
		cells = np.array([[float(c) for c in line.split(",")] for line in lines if line.strip()])
		docs, words = cells[:, 0].astype(int), cells[:, 1].astype(int)
		counts = csr_matrix((cells[:, 2], (docs, words)), shape=(docs.max() + 1, words.max() + 1))
		vocabulary = [str(w) for w in range(counts.shape[1])]
	else:
		vectorizer = CountVectorizer(tokenizer=str.split, token_pattern=None, lowercase=False)
		counts = vectorizer.fit_transform(lines)
		vocabulary = list(vectorizer.get_feature_names_out())

	lda = LatentDirichletAllocation(n_components=int(topics), doc_topic_prior=float(alpha),
			topic_word_prior=float(beta), learning_method="online", max_iter=int(iterations),
			random_state=int(seed))
	theta = lda.fit_transform(counts)
	phi = lda.components_ / lda.components_.sum(axis=1)[:, np.newaxis]

	out = io.TextIOWrapper(sys.stdout.buffer, encoding="latin-1", newline="\n")

	def put(*values):
		for v in values:
			out.write(str(v) + "\n")

	put(len(theta), topics, *map(float, theta.ravel()))
	put(len(vocabulary), topics, *map(float, phi.T.ravel()))
	put(len(vocabulary), *vocabulary)

	test = int(test_size) if test_size else 0
	if test > 0:
		labels = np.array([float(l) for l in read_lines(data_path + "/labels.csv")])
		train = len(theta) - test
		if np.all(labels == np.round(labels)):
			model = LogisticRegression(random_state=int(seed))
		else:
			model = LinearRegression()
		model.fit(theta[:train], labels[:train])
		put(*map(float, model.predict(theta[train:])))
	out.flush()


if __name__ == "__main__":
	main(*sys.argv[1:])
