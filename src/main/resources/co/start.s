:area=0
0 /a0
2 a0
3 /m.m,/t0.png
:x=10
:n=1
:drop=10
wave:
;n<3
4 1,2,x,n,1,0,drop
<
;n>2
4 1,2,x,n,0,0,drop
<
:x=x+4
:n=n+1
:drop=drop+1
;n>6
@10,4,3
@12,9,2
8 1,3
7
>
<
=wave
