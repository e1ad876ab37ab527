arabic|2
fr_h|2
en_aa|2
