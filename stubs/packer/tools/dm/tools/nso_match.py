"""Stand-in for the packer's code pattern matcher (nso_match.py): the stand-in rewrite changes no code, so this file
is only one of the rewriter files the rewrite key hashes (RewriteKey, patch_nso.PARTS)."""
