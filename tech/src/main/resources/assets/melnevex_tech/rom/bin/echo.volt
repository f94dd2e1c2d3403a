// echo - prints its arguments.
print(args.join(" "))
