"""Stand-in for the packer's engine memory-region patches (ue_region.py): the stand-in rewrite changes no code, so this file
is only one of the rewriter files the rewrite key hashes (RewriteKey, patch_nso.PARTS)."""
